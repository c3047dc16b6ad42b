// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.lang.annotation

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.psi.PsiElement

interface Annotator { fun annotate(element: PsiElement, holder: AnnotationHolder) }
enum class HighlightSeverity { INFORMATION, WEAK_WARNING }

class AnnotationHolder(val element: PsiElement) {
  val annotations = mutableListOf<AnnotationBuilder>()
  fun newSilentAnnotation(severity: HighlightSeverity) = AnnotationBuilder(this, severity, null)
  fun newAnnotation(severity: HighlightSeverity, message: String) = AnnotationBuilder(this, severity, message)
}

class AnnotationBuilder(private val holder: AnnotationHolder, val severity: HighlightSeverity, val message: String?) {
  var range = holder.element
  var key: TextAttributesKey? = null
  var attributes: TextAttributes? = null
  fun range(element: PsiElement) = apply { range = element }
  fun textAttributes(key: TextAttributesKey) = apply { this.key = key }
  fun enforcedTextAttributes(attributes: TextAttributes) = apply { this.attributes = attributes }
  fun create() { holder.annotations += this }
}
