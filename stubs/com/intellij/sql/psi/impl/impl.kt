// Stand-in for the IDE's SQL plugin, written for this project.
package com.intellij.sql.psi.impl

import com.intellij.database.model.ObjectKind
import com.intellij.database.psi.dataSources
import com.intellij.database.sql.backend.core.psi.stubs.SqlTableNameIndex
import com.intellij.lang.IElementType
import com.intellij.psi.PsiElement
import com.intellij.psi.ResolveResult
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.stubs.StubIndex
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.sql.dialects.BuiltinFunction
import com.intellij.sql.dialects.SqlLanguageDialect
import com.intellij.sql.psi.IsExternal
import com.intellij.sql.psi.IsImpure
import com.intellij.sql.psi.SqlColumnDef
import com.intellij.sql.psi.SqlCommonTokens
import com.intellij.sql.psi.SqlCompositeElementTypes.SQL_COLUMN_REFERENCE
import com.intellij.sql.psi.SqlCompositeElementTypes.SQL_FUNCTION_REFERENCE
import com.intellij.sql.psi.SqlCompositeElementTypes.SQL_TABLE_REFERENCE
import com.intellij.sql.psi.SqlDdlStatement
import com.intellij.sql.psi.SqlDef
import com.intellij.sql.psi.SqlDefinition
import com.intellij.sql.psi.SqlDmlStatement
import com.intellij.sql.psi.SqlElement
import com.intellij.sql.psi.SqlExpression
import com.intellij.sql.psi.SqlFile
import com.intellij.sql.psi.SqlFromItem
import com.intellij.sql.psi.SqlFunctionCallExpression
import com.intellij.sql.psi.SqlIdentifier
import com.intellij.sql.psi.SqlKeywordTokenType
import com.intellij.sql.psi.SqlParameter
import com.intellij.sql.psi.SqlQueryExpression
import com.intellij.sql.psi.SqlReferenceElementType
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.SqlResolveResult
import com.intellij.sql.psi.SqlStringLiteralExpression
import com.intellij.sql.psi.SqlSynonymDef
import com.intellij.sql.psi.SqlTableDef
import com.intellij.sql.psi.SqlTableExpression
import com.intellij.sql.psi.SqlTypeElement

class SqlProcedureDefinitionImpl : SqlDef("SQL_CREATE_PROCEDURE_STATEMENT", ObjectKind.ROUTINE), SqlDdlStatement

object SqlPsiElementFactory {
  fun createReferenceFromText(text: String, dialect: SqlLanguageDialect, type: SqlReferenceElementType, context: PsiElement) =
    SqlFile(text, dialect, context.project, context.containingFile!!.virtualFile).let { SqlParser(it).reference(type) }
}

object SqlImplUtil {
  /** The data sources' routines of the reference's name (its qualifier: their package or schema), then a builtin. */
  @JvmStatic fun resolveVisible(ref: SqlReferenceExpression): List<ResolveResult> {
    val qualifier = ref.getQualifierExpression()?.name
    val routines = dataSources(ref.project).flatMap { it.model.routines }
      .filter { it.path.name.equals(ref.name, true) && (qualifier == null || qualifier.equals(it.path.parent?.name, true)) }
    return (routines + listOfNotNull(BuiltinFunction.ALL[ref.name]?.psi?.takeIf { qualifier == null })).map { SqlResolveResult(it, null) }
  }

  fun sqlTraverser(root: PsiElement) = SyntaxTraverser.psiTraverser(root)
  @JvmStatic fun getTargetByIdElement(identifier: SqlIdentifier, strict: Boolean) = (identifier.parent as? SqlReferenceExpression)?.resolve()
  @JvmStatic fun getTargetElement(element: PsiElement?) = element
  @JvmStatic fun isAsteriskRef(element: PsiElement) = element is SqlReferenceExpression && element.children.last().text == "*"
  @JvmStatic fun getSqlDialectSafe(element: PsiElement) = element.language as? SqlLanguageDialect ?: SqlLanguageDialect.SQL

  fun multiResolve(ref: SqlReferenceExpression): List<SqlResolveResult> {
    val parent = ref.parent
    val name = ref.name
    return when {
      parent is SqlDefinition && parent.nameElement == ref -> listOf(SqlResolveResult(parent, null))
      isAsteriskRef(ref) -> listOf(SqlResolveResult(ref, null))
      name == null -> emptyList()
      ref.referenceElementType == SQL_FUNCTION_REFERENCE -> resolveVisible(ref).map { it as SqlResolveResult }
      // Tables resolve only to CREATE TABLE and CREATE SYNONYM statements found through the stub
      // index by bare name, with any qualifier ignored, while the IDE also resolves to the tables
      // of a data source's introspected model.
      ref.referenceElementType == SQL_TABLE_REFERENCE -> StubIndex.getElements(SqlTableNameIndex.KEY, name, ref.project)
        .mapNotNull { if (it is SqlSynonymDef) it.table else it }.map { SqlResolveResult(it, null) }
      parent is SqlReferenceExpression && parent.getQualifierExpression() == ref ->
        listOfNotNull(fromItem(ref, name)?.let { it.alias ?: it.table }).map { SqlResolveResult(it, null) }
      else -> PsiTreeUtil.getParentOfType(ref, SqlProcedureDefinitionImpl::class.java)?.children.orEmpty()
        .filter { it is SqlDef && it.kind == ObjectKind.ARGUMENT && it.name == name }.map { SqlResolveResult(it, null) }
        .ifEmpty { columns(ref, name) }
    }
  }

  /** A column of the FROM items of the innermost query, then of the enclosing ones; the item's table reference qualifies it. */
  private fun columns(ref: SqlReferenceExpression, name: String): List<SqlResolveResult> {
    val qualifier = ref.getQualifierExpression()
    val items = if (qualifier == null) queries(ref).flatMap(::fromItems) else sequenceOf(fromItem(ref, qualifier.name ?: return emptyList()))
    return listOfNotNull(items.filterNotNull().firstNotNullOfOrNull { item ->
      item.table?.columns?.find { it.name == name }?.let { SqlResolveResult(it, item.children.first()) }
    })
  }

  fun asteriskColumns(ref: SqlReferenceExpression): List<SqlColumnDef> {
    val qualifier = ref.getQualifierExpression()?.name
    val items = if (qualifier == null) queries(ref).firstOrNull()?.let(::fromItems).orEmpty() else listOfNotNull(fromItem(ref, qualifier))
    return items.flatMap { it.table?.columns.orEmpty() }
  }

  private fun queries(element: PsiElement) = generateSequence(element.parent) { it.parent }.filterIsInstance<SqlQueryExpression>()
  private fun fromItems(query: SqlQueryExpression) = query.tableExpression?.children.orEmpty().filterIsInstance<SqlFromItem>()
  private fun fromItem(element: PsiElement, name: String) = queries(element).flatMap(::fromItems).firstOrNull { it.name == name }
}

private val IDENTIFIER = IElementType("SQL_IDENTIFIER")
private val NUMBER = IElementType("SQL_NUMBER")
private val STRING = IElementType("SQL_STRING")
private val PARAMETER = IElementType("SQL_PARAMETER")
private val EXTERNAL = IElementType("SQL_EXTERNAL_COMMAND")
private val OPERATOR = IElementType("SQL_OPERATOR")
/**
 * Words outside this set, JOIN and ON among them, lex as plain identifiers here, while the IDE's
 * SQL lexer gives them keyword tokens.
 */
private val KEYWORDS = ("SELECT FROM WHERE GROUP BY ORDER HAVING AS DISTINCT INSERT INTO VALUES UPDATE SET DELETE CREATE OR REPLACE ALTER DROP " +
  "TABLE FUNCTION PROCEDURE PACKAGE BODY RETURNS RETURN IS BEGIN END SYNONYM FOR COMMIT ROLLBACK EXISTS AND NOT NULL IN LIKE " +
  "INT INTEGER BIGINT VARCHAR CHAR TEXT NUMERIC NUMBER DECIMAL DATE BOOLEAN").split(" ").toSet()
private val LEXER = Regex("""(\s+|--[^\n]*)|(^\\[^\n]*)|("[^"]*"|[A-Za-z_][\w$]*)|(\d+(?:\.\d+)?)|('(?:[^']|'')*')|(\?|:\w+)|(<=|>=|<>|!=|\|\||::|:=|.)""", RegexOption.MULTILINE)
private val TABLE_POSITIONS = setOf("INTO", "UPDATE", "FROM", "FOR")

private class Token(val type: IElementType, val text: String, val start: Int, val end: Int)

/** A recursive-descent parser: statements split at `;`, a routine's BEGIN … END kept whole. */
class SqlParser(private val file: SqlFile) {
  private val tokens = LEXER.findAll(file.source).filter { it.groups[1] == null }.map {
    val word = it.value.uppercase()
    val type = when ((2..7).first { g -> it.groups[g] != null }) {
      2 -> EXTERNAL
      3 -> if (word in KEYWORDS) SqlKeywordTokenType(word) else IDENTIFIER
      4 -> NUMBER
      5 -> STRING
      6 -> PARAMETER
      else -> if (word == "(") SqlCommonTokens.SQL_LEFT_PAREN else OPERATOR
    }
    Token(type, word, it.range.first, it.range.last + 1)
  }.toList()
  private var i = 0
  private var current: SqlElement = file

  fun file() { while (i < tokens.size) if (at(";")) token() else statement() }

  fun reference(type: SqlReferenceElementType): SqlReferenceExpression {
    var ref = SqlReferenceExpression(type).of { token() }
    while (at(".")) {
      val qualifier = ref
      current.children.remove(qualifier)
      ref = SqlReferenceExpression(type).of { adopt(qualifier); token(); token() }
    }
    return ref
  }

  private fun at(vararg words: String) = i < tokens.size && tokens[i].text in words
  private fun isIdentifier() = i < tokens.size && tokens[i].type == IDENTIFIER
  private fun stop() = i >= tokens.size || at(";", ")", "END")
  private fun rest() { while (!stop()) item() }
  private fun block() { while (!at("END")) if (at(";")) token() else statement() }
  private fun ddl() = object : SqlElement("SQL_DDL_STATEMENT"), SqlDdlStatement {}

  private fun <T : SqlElement> T.of(body: () -> Unit): T {
    val outer = current
    current = this
    body()
    current = outer
    adopt(this)
    return this
  }

  private fun adopt(e: SqlElement) {
    e.parent = current
    current.children += e
    if (e.children.isNotEmpty()) { e.start = e.children.first().start; e.end = e.children.last().end }
  }

  private fun token() {
    val t = tokens[i++]
    adopt(when (t.type) {
      IDENTIFIER -> SqlIdentifier(t.type)
      PARAMETER -> SqlParameter(t.type)
      STRING -> SqlStringLiteralExpression(t.type)
      EXTERNAL -> object : SqlElement(t.type), IsExternal {}
      else -> SqlElement(t.type)
    }.also { it.start = t.start; it.end = t.end })
  }

  private fun statement() {
    when {
      at("CREATE") -> create()
      at("SELECT") -> query()
      at("INSERT", "UPDATE", "DELETE") -> (object : SqlElement("SQL_DML_STATEMENT"), SqlDmlStatement {}).of { token(); rest() }
      at("COMMIT", "ROLLBACK") -> SqlElement(object : IElementType("SQL_COMMIT_STATEMENT"), IsImpure {}).of { token(); rest() }
      else -> (if (at("ALTER", "DROP")) ddl() else SqlElement("SQL_STATEMENT")).of { token(); rest() }
    }
  }

  private fun create() {
    when (tokens[if (tokens[i + 1].text == "OR") i + 3 else i + 1].text) {
      "TABLE" -> SqlTableDef().of { while (!isIdentifier()) token(); reference(SQL_TABLE_REFERENCE); definitions(::SqlColumnDef); rest() }
      "SYNONYM" -> SqlSynonymDef().of { rest() }
      "FUNCTION", "PROCEDURE" -> routine()
      "PACKAGE" -> ddl().of { while (!at("FUNCTION", "PROCEDURE", "END")) token(); while (!at("END")) if (at(";")) token() else routine(); token() }
      else -> ddl().of { token(); rest() }
    }
  }

  private fun routine() = SqlProcedureDefinitionImpl().of {
    while (!isIdentifier()) token()
    reference(SQL_FUNCTION_REFERENCE)
    if (at("(")) definitions { SqlDef("SQL_ARGUMENT_DEFINITION", ObjectKind.ARGUMENT) }
    if (at("RETURNS", "RETURN")) { token(); typeElement() }
    // Input that lacks BEGIN or END runs this loop past the last token and throws an index error,
    // unlike the IDE's parser, which marks the gap as an error and goes on parsing.
    while (!at("BEGIN")) token()
    token()
    block()
    token()
  }

  /** `(name type, …)` */
  private fun definitions(create: () -> SqlDef) {
    token()
    while (!at(")")) if (at(",")) token() else create().of { reference(SQL_COLUMN_REFERENCE); typeElement() }
    token()
  }

  private fun typeElement() = SqlTypeElement().of {
    token()
    if (at("(")) { while (!at(")")) token(); token() }
  }

  private fun query() = SqlQueryExpression().of {
    token()
    while (!stop() && !at("FROM")) {
      if (at("*") && tokens[i - 1].text in setOf("SELECT", ",")) SqlReferenceExpression(SQL_COLUMN_REFERENCE).of { token() } else item()
    }
    if (at("FROM")) SqlTableExpression().of {
      do {
        token()
        SqlFromItem().of {
          if (at("(")) item() else reference(SQL_TABLE_REFERENCE)
          if (at("AS")) token()
          if (isIdentifier()) SqlDef("SQL_TABLE_ALIAS", ObjectKind.LOCAL_ALIAS).of { reference(SQL_COLUMN_REFERENCE) }
        }
      } while (at(","))
      rest()
    }
  }

  private fun item() {
    when {
      at("(") -> SqlExpression(IElementType("SQL_PARENTHESIZED_EXPRESSION")).of { token(); if (at("SELECT")) query() else rest(); if (at(")")) token() }
      at("SELECT") -> query()
      !isIdentifier() -> token()
      tokens.getOrNull(i - 1)?.text in TABLE_POSITIONS -> reference(SQL_TABLE_REFERENCE)
      isCall() -> SqlFunctionCallExpression().of { reference(SQL_FUNCTION_REFERENCE); item() }
      else -> reference(SQL_COLUMN_REFERENCE)
    }
  }

  private fun isCall(): Boolean {
    var j = i + 1
    while (tokens.getOrNull(j)?.text == ".") j += 2
    return tokens.getOrNull(j)?.text == "("
  }
}
