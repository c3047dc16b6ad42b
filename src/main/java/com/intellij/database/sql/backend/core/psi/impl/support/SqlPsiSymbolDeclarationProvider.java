/*
 * Reports an SQL identifier as the declaration of a symbol. The identifier must sit directly
 * inside a reference expression. The symbol is whatever that expression resolves to, if it is a
 * platform Symbol. Otherwise it is the enclosing definition, but only when the reference is that
 * definition's name. Any other case yields an empty list. The declaration always covers the
 * identifier's full text.
 */
package com.intellij.database.sql.backend.core.psi.impl.support;

import com.intellij.database.symbols.DasSymbol;
import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.model.psi.PsiSymbolDeclarationProvider;
import com.intellij.model.psi.PsiSymbolService;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.sql.psi.SqlDefinition;
import com.intellij.sql.psi.SqlIdentifier;
import com.intellij.sql.psi.SqlReferenceExpression;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class SqlPsiSymbolDeclarationProvider implements PsiSymbolDeclarationProvider {

  @Override
  public @NotNull Collection<? extends PsiSymbolDeclaration> getDeclarations(@NotNull PsiElement element, int offsetInElement) {
    if (!(element instanceof SqlIdentifier)) return Collections.emptyList();
    PsiElement parent = element.getParent();
    if (!(parent instanceof SqlReferenceExpression referenceExpression)) return Collections.emptyList();
    // From here on, parent holds the reference expression's own parent, which is tested below as
    // the possible enclosing definition.
    parent = parent.getParent();

    Symbol symbol;
    DasSymbol dasSymbol = referenceExpression.resolveSymbol();

    if (dasSymbol instanceof Symbol) {
      symbol = (Symbol) dasSymbol;
    }
    else if (parent instanceof SqlDefinition && ((SqlDefinition)parent).getNameElement() == referenceExpression) {
      // the reference is the name of its enclosing definition, so the definition itself is the symbol
      symbol = PsiSymbolService.getInstance().asSymbol(parent);
    }
    else return Collections.emptyList();

    // The anonymous declaration captures element and symbol. Its range is relative to the
    // identifier, so 0 to the text length marks the whole name, e.g. 0..5 for a five-character
    // name.
    PsiSymbolDeclaration declaration = new PsiSymbolDeclaration() {
      @Override
      public @NotNull PsiElement getDeclaringElement() {
        return element;
      }

      @Override
      public @NotNull TextRange getRangeInDeclaringElement() {
        return new TextRange(0, element.getTextLength());
      }

      @Override
      public @NotNull Symbol getSymbol() {
        return symbol;
      }
    };

    return Collections.singletonList(declaration);
  }
}
