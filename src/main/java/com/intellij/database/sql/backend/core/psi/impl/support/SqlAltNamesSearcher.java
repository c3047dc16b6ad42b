/*
 * Widens reference searches to an element's alternative names. When the searched element provides
 * alt names, each non-empty one is queued as a word search over the same effective scope. The
 * element's language decides whether matching is case sensitive. Elements without alt names are
 * left to other searchers.
 */
package com.intellij.database.sql.backend.core.psi.impl.support;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.sql.psi.SqlAltNamesProvider;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public final class SqlAltNamesSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {

  public SqlAltNamesSearcher() {
    // Passing true makes the base class run processQuery inside a read action.
    super(true);
  }

  @Override
  public void processQuery(final @NotNull ReferencesSearch.SearchParameters p, final @NotNull Processor<? super @NotNull PsiReference> consumer) {
    PsiElement element = p.getElementToSearch();
    SqlAltNamesProvider alt = ObjectUtils.tryCast(element, SqlAltNamesProvider.class);
    if (alt == null) return;

    SearchScope scope = p.getEffectiveSearchScope();
    for (String name : alt.getAltNames()) {
      if (StringUtil.isNotEmpty(name)) {
        p.getOptimizer().searchWord(name, scope, element.getLanguage().isCaseSensitive(), element);
      }
    }
  }
}
