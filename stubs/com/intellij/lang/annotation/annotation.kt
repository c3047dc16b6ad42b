// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.lang.annotation

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.psi.PsiElement

interface Annotator { fun annotate(element: PsiElement, holder: AnnotationHolder) }
enum class HighlightSeverity { INFORMATION, WEAK_WARNING }

class AnnotationHolder(val element: PsiElement) {
  val annotations = mutableListOf<AnnotationBuilder>()
  fun newSilentAnnotation(severity: HighlightSeverity) = AnnotationBuilder(this, null)
  fun newAnnotation(severity: HighlightSeverity, message: String) = AnnotationBuilder(this, message)
}

/** Without a [key], the annotation enforces the only attributes the module gives: the erase marker. */
class AnnotationBuilder(private val holder: AnnotationHolder, val message: String?) {
  var range = holder.element
  var key: TextAttributesKey? = null
  fun range(element: PsiElement) = apply { range = element }
  fun textAttributes(key: TextAttributesKey) = apply { this.key = key }
  /**
   * The attributes are ignored here; IntelliJ's builder applies them.
   */
  fun enforcedTextAttributes(attributes: TextAttributes) = this
  fun create() { holder.annotations += this }
}
