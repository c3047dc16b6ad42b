// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.lang

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

open class IElementType(private val debugName: String) { override fun toString() = debugName }

interface ASTNode {
  val elementType: IElementType
  val firstChildNode: ASTNode?
  val psi: PsiElement
  fun getChildren(filter: Any?): Array<ASTNode>
}

/** A language, based on [base] if any; [parse] is what the host's parser definition for it does. */
abstract class Language(val id: String, private val base: Language?) {
  /**
   * Fixed false here; IntelliJ languages can override it.
   */
  fun isCaseSensitive() = false
  fun isKindOf(id: String): Boolean = this.id == id || base?.isKindOf(id) == true
  abstract fun parse(file: VirtualFile, text: String, project: Project): PsiFile
}
