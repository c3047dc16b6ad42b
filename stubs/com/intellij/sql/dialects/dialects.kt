// Stand-in for the IDE's SQL plugin, written for this project.
package com.intellij.sql.dialects

import com.intellij.database.model.DasObject
import com.intellij.database.model.ObjectKind
import com.intellij.database.symbols.DasPredefinedSymbol
import com.intellij.lang.Language
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.sql.psi.SqlFile
import com.intellij.sql.psi.impl.SqlParser
import com.intellij.sql.symbols.DasPsiWrappingSymbol

enum class Dbms { POSTGRES, ORACLE; val isOracle get() = this == ORACLE }

open class SqlLanguageDialect(id: String, base: Language?) : Language(id, base) {
  fun getHighlightingByCustomKind(kind: ObjectKind): TextAttributesKey? = null
  override fun parse(file: VirtualFile, text: String, project: Project) = SqlFile(text, this, project, file).also { SqlParser(it).file() }

  companion object {
    /** The dialects by their DBMS (null: generic SQL), filled by SqlDialects.ensureSqlDialectsLoaded(). */
    val registry = HashMap<Dbms?, SqlLanguageDialect>()
    val SQL = SqlLanguageDialect("SQL", null)
    val ALL = listOf(SQL, SqlLanguageDialectEx("PostgreSQL", Dbms.POSTGRES), SqlLanguageDialectEx("Oracle", Dbms.ORACLE))
  }
}

class SqlLanguageDialectEx(id: String, val dbms: Dbms) : SqlLanguageDialect(id, SQL)

class BuiltinFunction(val name: String) : DasObject {
  val symbol = DasPredefinedSymbol(name, ObjectKind.ROUTINE)
  val psi = DasPsiWrappingSymbol(this)

  companion object {
    val ALL = listOf("count", "sum", "min", "max", "avg", "upper", "lower", "coalesce", "length", "now").associateWith(::BuiltinFunction)
  }
}
