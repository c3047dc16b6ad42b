// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val parent: PsiElement? get() = null
  val children: List<PsiElement> get() = emptyList()
  val node: ASTNode? get() = null
  val text: String? get() = null
  val textOffset: Int get() = 0
  val textLength: Int get() = text?.length ?: 0
  val containingFile: PsiFile? get() = parent?.containingFile
  val project: Project get() = containingFile!!.project
  val language: Language get() = containingFile!!.language
  val reference: PsiReference? get() = null
}

interface PsiFile : PsiElement { val virtualFile: VirtualFile }

/**
 * Returns the receiver when no child covers the offset, where the platform's findElementAt returns
 * null for an offset outside the element.
 */
fun PsiElement.findElementAt(offset: Int): PsiElement =
  children.firstOrNull { offset >= it.textOffset && offset < it.textOffset + it.textLength }?.findElementAt(offset) ?: this

interface PsiReference {
  val element: PsiElement
  val rangeInElement: TextRange
  fun resolve(): PsiElement?
  fun isReferenceTo(element: PsiElement): Boolean
}

interface ResolveResult { val element: PsiElement? }

abstract class LanguageSubstitutor { abstract fun getLanguage(file: VirtualFile, project: Project): Language? }

/** Pre-order walk from [root]: children of an element are visited when [expand] accepts it; [filter] picks what is yielded. */
@Suppress("UNCHECKED_CAST")
class SyntaxTraverser<T>(
  private val root: PsiElement?,
  private val expand: (PsiElement) -> Boolean = { true },
  private val filter: (PsiElement) -> Boolean = { true }
) : Iterable<T> {
  fun expand(condition: (T) -> Boolean) = SyntaxTraverser<T>(root, { expand(it) && condition(it as T) }, filter)
  fun filter(condition: (T) -> Boolean) = SyntaxTraverser<T>(root, expand, { filter(it) && condition(it as T) })
  fun <R> filter(type: Class<R>) = SyntaxTraverser<R>(root, expand, { filter(it) && type.isInstance(it) })
  fun traverse() = this
  val isEmpty get() = !iterator().hasNext()

  override fun iterator(): Iterator<T> {
    fun walk(e: PsiElement): Sequence<PsiElement> = sequence {
      yield(e)
      if (expand(e)) e.children.forEach { yieldAll(walk(it)) }
    }
    return (root?.let(::walk) ?: emptySequence()).filter(filter).map { it as T }.iterator()
  }

  companion object { fun psiTraverser(root: PsiElement?) = SyntaxTraverser<PsiElement>(root) }
}
