// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.model.psi

import com.intellij.model.Symbol
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface PsiSymbolDeclaration {
  val declaringElement: PsiElement
  val rangeInDeclaringElement: TextRange
  val symbol: Symbol
}

interface PsiSymbolDeclarationProvider { fun getDeclarations(element: PsiElement, offsetInElement: Int): Collection<@JvmWildcard PsiSymbolDeclaration> }

data class PsiSymbol(val element: PsiElement) : Symbol

class PsiSymbolService {
  fun asSymbol(element: PsiElement): Symbol = PsiSymbol(element)
  /**
   * Makes a new instance on each call, not the platform's single application service.
   */
  companion object { @JvmStatic fun getInstance() = PsiSymbolService() }
}
