// Stand-in for the IDE's database plugin, written for this project.
package com.intellij.database.util

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.CasingProvider
import com.intellij.database.model.ObjectKind
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbRoutine
import com.intellij.psi.PsiElement
import com.intellij.sql.dialects.SqlLanguageDialect
import com.intellij.sql.dialects.SqlLanguageDialectEx
import com.intellij.sql.psi.SqlDefinition

/** Equal when name, kind, identity and parent are; [isQuoted] is not compared. Iterates from the root to this. */
data class ObjectPath(val name: String, val kind: ObjectKind, val identity: String?, val parent: ObjectPath?) : Iterable<ObjectPath> {
  var isQuoted = false
  override fun iterator() = parent?.toList().orEmpty().plusElement(this).iterator()

  companion object {
    fun create(name: String, kind: ObjectKind, isQuoted: Boolean, identity: String?, parent: ObjectPath?) =
      ObjectPath(name, kind, identity, parent).also { it.isQuoted = isQuoted }
  }
}

object ObjectPaths {
  /** Unquoted names upper-cased for Oracle, lower-cased otherwise. */
  fun of(definition: SqlDefinition, dialect: SqlLanguageDialectEx): ObjectPath {
    val id = definition.nameElement!!.identifier!!.text
    val quoted = id.startsWith('"')
    val name = if (quoted) id.trim('"') else if (dialect.dbms.isOracle) id.uppercase() else id.lowercase()
    return ObjectPath.create(name, definition.kind, quoted, null, null)
  }

  fun of(routine: DbRoutine, casing: CasingProvider) = routine.path
}

object DbImplUtilCore {
  fun getMaybeLocalDataSource(dataSource: DbDataSource?) = dataSource?.delegate
  @JvmStatic fun isRoutine(kind: ObjectKind?) = kind == ObjectKind.ROUTINE
}

object DbSqlUtilCore {
  fun getSqlDialect(dataSource: LocalDataSource) = SqlLanguageDialect.registry.getValue(dataSource.dbms)
  fun getSqlDialect(element: PsiElement) = element.language as SqlLanguageDialect
}

object SqlDialects {
  @JvmStatic fun ensureSqlDialectsLoaded() { SqlLanguageDialect.ALL.associateByTo(SqlLanguageDialect.registry) { (it as? SqlLanguageDialectEx)?.dbms } }
}
