// Stand-in for the IDE's SQL plugin, written for this project.
package com.intellij.sql.psi

import com.intellij.database.model.DasTable
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PsiColumn
import com.intellij.database.model.PsiTable
import com.intellij.database.psi.dataSources
import com.intellij.database.sql.backend.core.psi.stubs.SqlTableNameIndex
import com.intellij.database.symbols.DasSymbol
import com.intellij.database.dataSource.srcStorage.DbSrcUtilsCore
import com.intellij.lang.ASTNode
import com.intellij.lang.IElementType
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import com.intellij.psi.ResolveResult
import com.intellij.psi.stubs.StubBasedPsiElement
import com.intellij.sql.dialects.BuiltinFunction
import com.intellij.sql.dialects.SqlLanguageDialect
import com.intellij.sql.psi.impl.SqlImplUtil
import com.intellij.sql.symbols.DasPsiWrappingSymbol

class SqlKeywordTokenType(word: String) : IElementType(word)
class SqlReferenceElementType(name: String, val targetKind: ObjectKind) : IElementType(name)
object SqlCommonTokens { @JvmField val SQL_LEFT_PAREN = IElementType("(") }

object SqlCompositeElementTypes {
  val SQL_TABLE_REFERENCE = SqlReferenceElementType("SQL_TABLE_REFERENCE", ObjectKind.TABLE)
  val SQL_COLUMN_REFERENCE = SqlReferenceElementType("SQL_COLUMN_REFERENCE", ObjectKind.COLUMN)
  val SQL_FUNCTION_REFERENCE = SqlReferenceElementType("SQL_FUNCTION_REFERENCE", ObjectKind.ROUTINE)
}

object SqlDbElementType {
  @JvmField val SCHEMA = ObjectKind.SCHEMA
  @JvmField val TABLE = ObjectKind.TABLE
  @JvmField val COLUMN = ObjectKind.COLUMN
  @JvmField val LOCAL_ALIAS = ObjectKind.LOCAL_ALIAS
  @JvmField val QUERY_PARAMETER = ObjectKind.QUERY_PARAMETER
  @JvmField val ARGUMENT = ObjectKind.ARGUMENT
  @JvmField val VARIABLE = ObjectKind.VARIABLE
  @JvmField val LABEL = ObjectKind.LABEL
}

interface IsImpure
interface IsExternal
interface SqlAltNamesProvider { val altNames: List<String> }
interface SqlDdlStatement : PsiElement
interface SqlDmlStatement : PsiElement
interface SqlDefinition : PsiElement {
  val kind: ObjectKind
  val nameElement: SqlReferenceExpression?
}

object SqlLanguageUtils {
  /** A DB source file's language is its data source's dialect, any other file's generic SQL: null until the dialects are loaded. */
  @JvmStatic fun getSqlLanguage(file: VirtualFile, project: Project): Language? =
    SqlLanguageDialect.registry[DbSrcUtilsCore.getDataSource(file)?.let { id -> dataSources(project).find { it.delegate.uniqueId == id }?.delegate?.dbms }]
}

open class SqlVisitor {
  open fun visitSqlIdentifier(o: SqlIdentifier) {}
  open fun visitSqlTypeElement(o: SqlTypeElement) {}
  open fun visitSqlReferenceExpression(o: SqlReferenceExpression) {}
  open fun visitSqlStringLiteralExpression(o: SqlStringLiteralExpression) {}
  open fun visitSqlParameter(o: SqlParameter) {}
}

/** Every element is its own AST node, covering [start] to [end] of its file's text. */
open class SqlElement(val type: IElementType) : PsiElement, ASTNode {
  constructor(name: String) : this(IElementType(name))
  override var parent: PsiElement? = null
  override val children = mutableListOf<SqlElement>()
  var start = 0
  var end = 0
  override val node get() = this
  override val psi get() = this
  override val elementType get() = type
  override val firstChildNode get() = children.firstOrNull()
  override fun getChildren(filter: Any?): Array<ASTNode> = children.toTypedArray()
  override val containingFile: SqlFile get() = (parent as SqlElement).containingFile
  override val text get() = containingFile.source.substring(start, end)
  override val textOffset get() = start
  override val textLength get() = end - start
  /**
   * Elements without an override visit nothing here, whereas in the IDE an element with no
   * specific visit method still reaches the visitor's generic element visit.
   */
  open fun accept(visitor: SqlVisitor) {}
  override fun toString() = type.toString()
}

class SqlFile(val source: String, override val language: SqlLanguageDialect, override val project: Project, override val virtualFile: VirtualFile) :
  SqlElement("SQL_FILE"), PsiFile {
  init { end = source.length }
  override val containingFile get() = this
}

class SqlIdentifier(type: IElementType) : SqlElement(type) {
  /** Unquoted names are case-insensitive. */
  val name get() = text.let { if (it.startsWith('"')) it.trim('"') else it.lowercase() }
  override fun accept(visitor: SqlVisitor) = visitor.visitSqlIdentifier(this)
}

open class SqlExpression(type: IElementType) : SqlElement(type)
class SqlParameter(type: IElementType) : SqlExpression(type) { override fun accept(visitor: SqlVisitor) = visitor.visitSqlParameter(this) }
class SqlStringLiteralExpression(type: IElementType) : SqlExpression(type) { override fun accept(visitor: SqlVisitor) = visitor.visitSqlStringLiteralExpression(this) }
class SqlTypeElement : SqlElement("SQL_TYPE_ELEMENT") { override fun accept(visitor: SqlVisitor) = visitor.visitSqlTypeElement(this) }
class SqlFunctionCallExpression : SqlExpression(IElementType("SQL_FUNCTION_CALL")) { val nameElement get() = children.first() as? SqlReferenceExpression }
class SqlQueryExpression : SqlExpression(IElementType("SQL_QUERY_EXPRESSION")) { val tableExpression get() = children.last() as? SqlTableExpression }
class SqlTableExpression : SqlElement("SQL_TABLE_EXPRESSION")

/** `table [[AS] alias]` or `(query) alias` after FROM. */
class SqlFromItem : SqlElement("SQL_FROM_ITEM") {
  private val tableReference get() = children.first() as? SqlReferenceExpression
  val alias get() = children.last() as? SqlDef
  val table get() = tableReference?.resolve() as? SqlTableDef
  val name get() = alias?.name ?: tableReference?.name
}

class SqlReferenceExpression(type: SqlReferenceElementType) : SqlExpression(type) {
  val identifier get() = children.last() as? SqlIdentifier
  fun getQualifierExpression() = if (children.size > 1) children.first() as SqlReferenceExpression else null
  val name get() = identifier?.name
  val referenceElementType get() = type as SqlReferenceElementType
  val kind get() = referenceElementType.targetKind
  override val reference get() = SqlReference(this)
  fun resolve() = reference.resolve()
  fun resolveSymbol(): DasSymbol? = ((resolve() as? DasPsiWrappingSymbol)?.dasObject as? BuiltinFunction)?.symbol
  fun getDasType(): Any? = if (SqlImplUtil.isAsteriskRef(this)) SqlTableType(SqlImplUtil.asteriskColumns(this)) else null
  override fun accept(visitor: SqlVisitor) = visitor.visitSqlReferenceExpression(this)
}

data class SqlReference(override val element: SqlReferenceExpression) : PsiReference {
  override val rangeInElement get() = element.children.last().let { TextRange(it.start - element.start, it.end - element.start) }
  fun resolveSingle() = SqlImplUtil.multiResolve(element).firstOrNull()
  override fun resolve() = resolveSingle()?.element
  override fun isReferenceTo(element: PsiElement) = resolve() == element
}

class SqlResolveResult(override val element: PsiElement, val immediateQualifier: PsiElement?) : ResolveResult

class SqlTableType(private val columns: List<PsiElement>) {
  val columnCount get() = columns.size
  fun getSourceColumnElement(i: Int) = columns[i]
}

/** A definition named by its first reference child. */
open class SqlDef(type: String, override val kind: ObjectKind) : SqlElement(type), SqlDefinition {
  override val nameElement get() = children.firstOrNull { it is SqlReferenceExpression } as SqlReferenceExpression?
  val name get() = nameElement?.name ?: ""
}

class SqlTableDef : SqlDef("SQL_CREATE_TABLE_STATEMENT", ObjectKind.TABLE), PsiTable, SqlAltNamesProvider, SqlDdlStatement, StubBasedPsiElement {
  override val stubKey get() = SqlTableNameIndex.KEY
  val columns get() = children.filterIsInstance<SqlColumnDef>()
  override val altNames get() = project.files.flatMap { it.children }.filterIsInstance<SqlSynonymDef>().filter { it.table == this }.map { it.name }
}

class SqlSynonymDef : SqlDef("SQL_CREATE_SYNONYM_STATEMENT", ObjectKind.SYNONYM), SqlDdlStatement, StubBasedPsiElement {
  override val stubKey get() = SqlTableNameIndex.KEY
  val table get() = (children.last { it is SqlReferenceExpression } as SqlReferenceExpression).resolve()
}

class SqlColumnDef : SqlDef("SQL_COLUMN_DEFINITION", ObjectKind.COLUMN), PsiColumn {
  override val table get() = parent as DasTable
}
