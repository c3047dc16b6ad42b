// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.idea

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.model.psi.PsiSymbolDeclarationProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.findElementAt
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.sql.psi.ExecutionFlowAnalyzer
import java.io.File

/** The IDE's start: `Main <projectDir> <command> <file> [line:col]`. */
object Main {
  @JvmStatic fun main(args: Array<String>) = run(Project(File(args[0])), args[1], args[2], args.getOrNull(3)).forEach(::println)

  /**
   * The platform's Main starts the IDE; this one runs one command over one file of the given
   * project and returns the lines it would print.
   */
  fun run(project: Project, command: String, path: String, at: String?): List<String> {
    val file = project.files.single { it.virtualFile.path == File(project.basePath, path).path }
    val text = file.text!!
    fun name(e: PsiElement) = e.containingFile!!.virtualFile.path.removePrefix(project.basePath.path + "/")
    fun show(e: PsiElement, range: TextRange = TextRange(0, e.textLength)): String {
      val source = e.containingFile!!.text!!
      val before = source.substring(0, e.textOffset + range.startOffset)
      return "${before.count { it == '\n' } + 1}:${before.length - before.lastIndexOf('\n')} " +
        source.substring(before.length, e.textOffset + range.endOffset).replace(Regex("\\s+"), " ")
    }
    val offset = at?.split(":")?.let { (line, col) -> text.lines().take(line.toInt() - 1).sumOf { it.length + 1 } + col.toInt() - 1 }
    return when (command) {
      "highlight" -> listOf("$path [${file.language.id}]") + SyntaxTraverser.psiTraverser(file).flatMap { e ->
        AnnotationHolder(e).also { h -> project.extensions<Annotator>("annotator", file.language).forEach { it.annotate(e, h) } }.annotations
      }.map { "${show(it.range)} ${it.key?.externalName ?: "ERASE"}" + (it.message?.let { m -> " $m" } ?: "") }
      "flow" -> {
        @Suppress("UNCHECKED_CAST") val analyzer = project.getService(ExecutionFlowAnalyzer::class.java) as ExecutionFlowAnalyzer<PsiElement>
        SyntaxTraverser.psiTraverser(file).filter { analyzer.isAcceptable(it) }.map {
          val flow = analyzer.analyze(it)
          "${show(it)} ${flow.isPure} ${flow.transform(Kinds)}"
        }
      }
      "usages" -> {
        val leaf = file.findElementAt(offset!!)
        val reference = generateSequence(leaf) { it.parent }.firstNotNullOf { it.reference }
        val target = reference.resolve()?.takeIf { it.containingFile != null } ?: reference.element
        ReferencesSearch.search(target, leaf.text!!).map { "${name(it.element)} ${show(it.element, it.rangeInElement)}" }
      }
      "declarations" -> generateSequence(file.findElementAt(offset!!)) { it.parent }.flatMap { e ->
        project.extensions<PsiSymbolDeclarationProvider>("psi.declarationProvider").flatMap { it.getDeclarations(e, offset - e.textOffset) }
      }.map { "${name(it.declaringElement)} ${show(it.declaringElement, it.rangeInDeclaringElement)} -> ${it.symbol}" }.toList()
      else -> error("unknown command $command")
    }
  }

  private object Kinds : ExecutionFlowAnalyzer.FlowTransformer<String> {
    override fun dml() = "dml"
    override fun ddl() = "ddl"
    override fun common() = "common"
    override fun routine() = "routine"
    override fun unknown() = "unknown"
  }
}
