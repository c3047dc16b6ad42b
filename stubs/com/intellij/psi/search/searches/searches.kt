// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.psi.search.searches

import com.intellij.openapi.application.QueryExecutorBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.ProjectAndLibrariesScope
import com.intellij.psi.search.SearchRequestCollector
import com.intellij.psi.search.SearchScope

object ReferencesSearch {
  class SearchParameters(val elementToSearch: PsiElement, val effectiveSearchScope: SearchScope, val optimizer: SearchRequestCollector)

  /** The host's own search for [name] plus every registered executor; each reference once, the element's own name left out. */
  fun search(element: PsiElement, name: String): Collection<PsiReference> {
    val found = LinkedHashSet<PsiReference>()
    val p = SearchParameters(element, ProjectAndLibrariesScope(element.project), SearchRequestCollector { found.add(it); true })
    p.optimizer.searchWord(name, p.effectiveSearchScope, element.language.isCaseSensitive(), element)
    element.project.extensions<QueryExecutorBase<PsiReference, SearchParameters>>("referencesSearch").forEach {
      it.processQuery(p) { r -> found.add(r); true }
    }
    return found.filter { it.element.parent !== element }
  }
}
