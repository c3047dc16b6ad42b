// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.findElementAt
import com.intellij.util.Processor

open class SearchScope(val project: Project)
class ProjectAndLibrariesScope(project: Project) : SearchScope(project)
object UsageSearchContext { const val IN_CODE: Short = 1 }

abstract class RequestResultProcessor {
  abstract fun processTextOccurrence(element: PsiElement, offsetInElement: Int, consumer: Processor<in PsiReference>): Boolean
}

/** Runs word searches at once, handing what they find to [consumer]. */
class SearchRequestCollector(private val consumer: Processor<in PsiReference>) {
  fun searchWord(word: String, scope: SearchScope, caseSensitive: Boolean, element: PsiElement) =
    searchWord(word, scope, UsageSearchContext.IN_CODE, caseSensitive, element, object : RequestResultProcessor() {
      override fun processTextOccurrence(occurrence: PsiElement, offsetInElement: Int, consumer: Processor<in PsiReference>) =
        occurrence.reference?.takeIf { it.isReferenceTo(element) }?.let(consumer::process) ?: true
    })

  fun searchWord(word: String, scope: SearchScope, context: Short, caseSensitive: Boolean, element: PsiElement, processor: RequestResultProcessor) {
    val regex = Regex("(?<![\\w$])" + Regex.escape(word) + "(?![\\w$])", if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE))
    // The scope supplies only the project and the context is ignored, so every project file's text
    // is searched; the platform limits a word search to the scope and context.
    for (file in scope.project.files) for (match in regex.findAll(file.text!!)) {
      var e: PsiElement? = file.findElementAt(match.range.first)
      while (e != null && processor.processTextOccurrence(e, match.range.first - e.textOffset, consumer)) e = e.parent
    }
  }
}
