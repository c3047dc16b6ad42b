// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  @JvmStatic fun <T : PsiElement> getParentOfType(element: PsiElement?, type: Class<T>) = parents(element).filterIsInstance(type).firstOrNull()
  @JvmStatic fun isAncestor(ancestor: PsiElement, element: PsiElement, strict: Boolean) =
    generateSequence(if (strict) element.parent else element) { it.parent }.any { it == ancestor }
  fun <T : PsiElement> getTopmostParentOfType(element: PsiElement, type: Class<T>) = parents(element).filterIsInstance(type).lastOrNull()
  private fun parents(element: PsiElement?) = generateSequence(element?.parent) { it.parent }
}

object PsiUtilBase { fun getElementType(element: PsiElement) = element.node?.elementType }
