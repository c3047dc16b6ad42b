/*
 * Finds uses of a database column that are hidden behind asterisks in SQL queries. The search word
 * is the column's table name. Only occurrences that are SQL references to that table are kept. A
 * qualified asterisk such as t.* is reported directly. Otherwise, unqualified asterisks in the
 * topmost enclosing query are reported when their table type traces back to the column. The set of
 * scanned queries is shared by all occurrences in one search.
 */
package com.intellij.database.sql.backend.core.psi.impl.support

import com.intellij.database.model.PsiColumn
import com.intellij.database.model.PsiTable
import com.intellij.openapi.application.QueryExecutorBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.RequestResultProcessor
import com.intellij.psi.search.UsageSearchContext
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.sql.psi.SqlQueryExpression
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.SqlTableType
import com.intellij.sql.psi.impl.SqlImplUtil
import com.intellij.util.Processor

class SqlAsteriskReferenceSearcher : QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters>(true) {
  override fun processQuery(p: ReferencesSearch.SearchParameters, consumer: Processor<in PsiReference>) {
    // Only columns whose table is a PsiTable are searched; any other element produces no results.
    val column = p.elementToSearch as? PsiColumn ?: return
    val table = column.table as? PsiTable ?: return
    val processedQueries = HashSet<SqlQueryExpression>()
    // The table name is searched rather than the column name, because an asterisk never spells out
    // the column.
    p.optimizer.searchWord(
      table.name, p.effectiveSearchScope, UsageSearchContext.IN_CODE, column.language.isCaseSensitive(),
      table, object : RequestResultProcessor() {
        override fun processTextOccurrence(element: PsiElement, offsetInElement: Int, consumer: Processor<in PsiReference>): Boolean {
          if (element is SqlReferenceExpression) {
            if (!element.reference.isReferenceTo(table)) {
              return true
            }
            val parent = element.parent
            // In SELECT t.* FROM t, the first t is the qualifier of the asterisk reference, so
            // that asterisk is reported.
            if (parent is SqlReferenceExpression && parent.getQualifierExpression() == element && SqlImplUtil.isAsteriskRef(parent)) {
              return consumer.process(parent.reference)
            }

            val query = PsiTreeUtil.getTopmostParentOfType(element, SqlQueryExpression::class.java) ?: return true
            // add returns false when an earlier occurrence of the table has already scanned this
            // query.
            if (!processedQueries.add(query)) {
              return true
            }

            // unqualified asterisks in the enclosing query may expand to the searched column
            val asterisks = SqlImplUtil.sqlTraverser(query).filter(SqlReferenceExpression::class.java).filter {
              it.getQualifierExpression() === null && SqlImplUtil.isAsteriskRef(it)
            }
            for (expr in asterisks) {
              val dasType = expr.getDasType()
              if (dasType is SqlTableType) {
                // Each output column of the asterisk is traced to its source; a match at several
                // indexes reports the reference once per index.
                for (i in 0 until dasType.columnCount) {
                  if (dasType.getSourceColumnElement(i) == column) {
                    if (!consumer.process(expr.reference)) {
                      return false
                    }
                  }
                }
              }
            }
          }
          return true
        }
      })
  }
}
