/*
 * Finds references to a predefined SQL symbol, starting from an expression that resolves to it.
 * The symbol's name is the search word. Each code occurrence that is an SQL reference resolving to
 * the same symbol is passed to the consumer.
 */
package com.intellij.database.sql.backend.core.psi.impl.support

import com.intellij.database.symbols.DasPredefinedSymbol
import com.intellij.openapi.application.QueryExecutorBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.RequestResultProcessor
import com.intellij.psi.search.UsageSearchContext
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.util.Processor

class SqlBuiltinReferenceSearcher : QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters>(true) {
  override fun processQuery(p: ReferencesSearch.SearchParameters, consumer: Processor<in PsiReference>) {
    val expression = p.elementToSearch as? SqlReferenceExpression ?: return
    // Expressions that resolve to nothing, or to a symbol that is not predefined, start no search.
    val symbol = expression.resolveSymbol() as? DasPredefinedSymbol ?: return
    p.optimizer.searchWord(
      symbol.name, p.effectiveSearchScope, UsageSearchContext.IN_CODE, expression.language.isCaseSensitive(),
      expression, object : RequestResultProcessor() {
        override fun processTextOccurrence(element: PsiElement, offsetInElement: Int, consumer: Processor<in PsiReference>): Boolean {
          // The consumer's result is not checked and true is always returned, so every occurrence
          // is visited.
          if (element is SqlReferenceExpression && element.resolveSymbol() == symbol) consumer.process(element.reference)
          return true
        }
      })
  }
}
