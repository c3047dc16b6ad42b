/*
 * Runs the example project through the plugin end to end. Each test builds a Project from the
 * example folder, whose constructor loads the plugin's extensions and indexes every .sql file. The
 * tests then call Main.run with highlight, flow, usages or declarations, or query SqlRoutineIndex
 * directly, and check the lines that come back. Most output lines start with a 1-based line:col
 * position and the element's text. The cache test edits a copy of the folder and must call index()
 * before the change is seen.
 */
package com.intellij.database.sql.backend.core

import com.intellij.database.model.ObjectKind.PACKAGE
import com.intellij.database.model.ObjectKind.ROUTINE
import com.intellij.database.model.ObjectKind.SCHEMA
import com.intellij.database.util.ObjectPath
import com.intellij.idea.Main
import com.intellij.openapi.project.Project
import com.intellij.psi.findElementAt
import com.intellij.util.indexing.FileContent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * JUnit Jupiter creates a new instance per test method by default, so every test gets its own
 * freshly indexed Project.
 */
class SqlBackendCoreTest {
  private val project = Project(File("example"))
  private fun run(vararg args: String) = Main.run(project, args[0], args[1], args.getOrNull(2))
  private fun assertHas(lines: List<String>, vararg expected: String) = expected.forEach { assertTrue(it in lines, "$it in $lines") }
  /**
   * Folds the pairs left to right, each becoming the parent of the next. For example, HR/SCHEMA,
   * PAYROLL/PACKAGE, BONUS/ROUTINE gives BONUS under PAYROLL under HR. With no pairs the fold
   * stays null and fails at the !!.
   */
  private fun path(vararg segments: Pair<String, com.intellij.database.model.ObjectKind>) =
    segments.fold(null as ObjectPath?) { parent, (name, kind) -> ObjectPath.create(name, kind, false, null, parent) }!!

  /**
   * The first highlight line names the file and its language id: plain SQL outside dbsrc, and the
   * data source's dialect for files under dbsrc/<data source>/.
   */
  @Test fun `substitutor gives DB source files their data source's dialect`() {
    assertEquals("queries.sql [SQL]", run("highlight", "queries.sql")[0])
    assertEquals("dbsrc/shop/public.schema/order_total.routine.sql [PostgreSQL]", run("highlight", "dbsrc/shop/public.schema/order_total.routine.sql")[0])
    assertEquals("dbsrc/hr/HR.schema/PAYROLL.package/PAYROLL.body.sql [Oracle]", run("highlight", "dbsrc/hr/HR.schema/PAYROLL.package/PAYROLL.body.sql")[0])
  }

  @Test fun `highlighting colours definitions, types and arguments`() {
    // 1:25 INT appears twice: one annotation has no attributes key, which Main prints as ERASE,
    // and another applies SQL_TYPE.
    assertHas(run("highlight", "schema.sql"), "1:14 orders SQL_TABLE", "1:22 id SQL_COLUMN", "1:25 INT ERASE", "1:25 INT SQL_TYPE", "1:39 VARCHAR SQL_TYPE")
    assertHas(run("highlight", "dbsrc/hr/HR.schema/PAYROLL.package/PAYROLL.body.sql"),
      "2:12 bonus SQL_PROCEDURE", "2:18 pay SQL_VARIABLE", "2:22 NUMBER SQL_TYPE", "2:60 pay SQL_VARIABLE")
  }

  @Test fun `highlighting follows resolve - outer query column, synonym, star, builtins and routines`() {
    val lines = run("highlight", "queries.sql")
    assertHas(lines, "3:73 customer SQL_COLUMN", "3:86 name SQL_OUTER_QUERY_COLUMN Outer query column", "2:34 ord SQL_TABLE", "1:8 * SQL_SYNTHETIC_ENTITY",
      "2:20 count SQL_PROCEDURE", "2:56 :min SQL_PARAMETER", "5:8 order_total SQL_PROCEDURE", "5:83 bonus SQL_PROCEDURE", "7:1 \\connect shop SQL_EXTERNAL_TOOL")
    assertTrue(lines.none { it.startsWith("2:26 ") })
  }

  @Test fun `table references resolve through the table-name index`() {
    val queries = project.files.single { it.virtualFile.path.endsWith("/queries.sql") }
    val table = queries.findElementAt(14).parent!!.reference!!.resolve()!!
    assertEquals("schema.sql", File(table.containingFile!!.virtualFile.path).name)
  }

  @Test fun `routine index keeps purity and calls per routine, a package body's under the package`() {
    fun values(dataSource: String, path: ObjectPath) = SqlRoutineIndex.IdentifiablePath(dataSource, path).getValues(project)
    val call = SqlRoutineIndex.Call("order_total", "SQL_FUNCTION_REFERENCE")
    assertEquals(listOf(SqlRoutineIndex.Value(true, arrayOf())), values("shop", path("public" to SCHEMA, "order_total" to ROUTINE)))
    assertEquals(listOf(SqlRoutineIndex.Value(false, arrayOf(call))), values("shop", path("public" to SCHEMA, "add_order" to ROUTINE)))
    // A package body's routine is keyed as schema, package, routine, with no BODY segment in
    // between.
    assertEquals(listOf(SqlRoutineIndex.Value(true, arrayOf())), values("hr", path("HR" to SCHEMA, "PAYROLL" to PACKAGE, "BONUS" to ROUTINE)))
    assertEquals(listOf(SqlRoutineIndex.Value(false, arrayOf(SqlRoutineIndex.Call("bonus", "SQL_FUNCTION_REFERENCE")))),
      values("hr", path("HR" to SCHEMA, "PAYROLL" to PACKAGE, "RAISE" to ROUTINE)))
    val queries = project.files.single { it.virtualFile.path.endsWith("/queries.sql") }
    // queries.sql lies outside dbsrc, so the indexer yields no entries for it.
    assertEquals(emptyMap<Any, Any>(), SqlRoutineIndex().getIndexer().map(FileContent(queries.virtualFile, queries, project)))
  }

  @Test fun `execution flow follows the index through called routines`() {
    // Each line is position, statement, purity and kind. order_tax(1) depends on order_total, as
    // the cache test shows by making order_total impure.
    assertEquals(listOf("2:20 count(*) UNSURE unknown", "4:1 INSERT INTO orders VALUES (1, 'ann', 10) NO dml", "5:8 order_total(1) YES routine",
      "5:24 order_tax(1) YES routine", "5:38 order_label(1) UNSURE routine", "5:54 add_order(2, 'bob') NO routine", "5:75 payroll.bonus(3) YES routine",
      "5:93 payroll.raise(4) NO routine", "5:111 upper('x') UNSURE unknown", "6:1 COMMIT NO common"), run("flow", "queries.sql"))
    assertHas(run("flow", "dbsrc/shop/public.schema/add_order.routine.sql"), "1:71 INSERT INTO orders VALUES (oid, who, 0) NO dml")
  }

  @Test fun `flow cache is dropped when the index is built again`(@TempDir dir: File) {
    File("example").copyRecursively(dir)
    val changed = Project(dir)
    assertHas(Main.run(changed, "flow", "queries.sql", null), "5:24 order_tax(1) YES routine")
    File(dir, "dbsrc/shop/public.schema/order_total.routine.sql").writeText("CREATE FUNCTION order_total(oid INT) RETURNS NUMERIC AS BEGIN DELETE FROM orders; END;")
    // Re-parses every file and rebuilds the indexes; without this, the project keeps the old parse
    // of order_total.
    changed.index()
    // order_tax turns NO as well, so the YES cached by the first run was not reused after
    // reindexing.
    assertHas(Main.run(changed, "flow", "queries.sql", null), "5:8 order_total(1) NO routine", "5:24 order_tax(1) NO routine")
  }

  @Test fun `usages of a table include its synonyms only when it has one`() {
    assertHas(run("usages", "schema.sql", "1:14"), "queries.sql 1:15 orders", "queries.sql 2:34 ord", "queries.sql 4:13 orders", "schema.sql 3:24 orders")
    assertEquals(listOf("queries.sql 3:20 customers"), run("usages", "schema.sql", "2:14"))
  }

  @Test fun `usages of a column include stars over its own table only`() {
    // Exact order: the word search finds the three customer references in file order. The star
    // contains no matching word, so it comes last, added by a registered search executor.
    assertEquals(listOf("queries.sql 2:10 customer", "queries.sql 2:72 customer", "queries.sql 3:73 customer", "queries.sql 1:8 *"), run("usages", "schema.sql", "1:30"))
    // The star at 1:8 selects from orders, not from customers, so it is no usage of this name
    // column.
    assertEquals(listOf("queries.sql 3:10 name", "queries.sql 3:86 name"), run("usages", "schema.sql", "2:25"))
  }

  @Test fun `usages of a builtin span dialects`() {
    assertEquals(listOf("dbsrc/shop/public.schema/order_label.routine.sql 1:67 upper", "queries.sql 5:111 upper"), run("usages", "queries.sql", "5:111"))
  }

  @Test fun `declarations of a definition and a builtin, none for a column reference`() {
    assertHas(run("declarations", "schema.sql", "1:14"), "schema.sql 1:14 orders -> PsiSymbol(element=SQL_CREATE_TABLE_STATEMENT)")
    assertEquals(listOf("queries.sql 2:20 count -> DasPredefinedSymbol(name=count, kind=ROUTINE)"), run("declarations", "queries.sql", "2:20"))
    // 2:10 is a customer column reference, which declares nothing.
    assertEquals(emptyList<String>(), run("declarations", "queries.sql", "2:10"))
  }
}
