// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.openapi.project

import com.intellij.lang.Language
import com.intellij.psi.LanguageSubstitutor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.stubs.StringStubIndexExtension
import com.intellij.psi.stubs.StubBasedPsiElement
import com.intellij.psi.stubs.StubIndexKey
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.messages.MessageBus
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

interface DumbAware
class IndexNotReadyException : RuntimeException()

/** A folder opened as a project: the plugin's extensions are created from META-INF/plugin.xml, then its .sql files are parsed and indexed. */
class Project(val basePath: File) {
  val messageBus = MessageBus()
  private val extensions = mutableListOf<Triple<String, String, Any>>()
  private val services = HashMap<String, Any>()
  var files = listOf<PsiFile>()
  var stubs = mapOf<Pair<StubIndexKey<*, *>, String>, List<PsiElement>>()
  val fileIndexes = HashMap<String, Pair<FileBasedIndexExtension<*, *>, List<ByteArray>>>()

  /**
   * Extensions are built eagerly from the first extensions element of plugin.xml, each through its
   * single constructor, and are given this project when that constructor takes one argument. The
   * platform creates them lazily.
   */
  init {
    val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(javaClass.getResourceAsStream("/META-INF/plugin.xml"))
    val nodes = xml.getElementsByTagName("extensions").item(0).childNodes
    for (i in 0 until nodes.length) {
      val e = nodes.item(i) as? Element ?: continue
      val name = listOf("implementationClass", "implementation", "serviceImplementation").map(e::getAttribute).first { it.isNotEmpty() }
      val constructor = Class.forName(name).declaredConstructors.single().apply { isAccessible = true }
      val instance = if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()
      if (e.tagName == "projectService") services[e.getAttribute("serviceInterface")] = instance
      else extensions += Triple(e.tagName, e.getAttribute("language"), instance)
    }
    index()
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> extensions(point: String, language: Language? = null) =
    extensions.filter { it.first == point && (language == null || language.isKindOf(it.second)) }.map { it.third as T }

  fun <T> getService(type: Class<T>): T = type.cast(services[type.name])

  /** (Re)reads every .sql file in the language its substitutors give, then builds the stub index and the file-based indexes. */
  fun index() {
    files = basePath.walk().filter { it.extension == "sql" }.sorted().mapNotNull { f ->
      val file = VirtualFile(f.path)
      // A file that no substitutor claims is dropped, whereas the platform would keep it in its
      // file type's language.
      extensions<LanguageSubstitutor>("lang.substitutor").firstNotNullOfOrNull { it.getLanguage(file, this) }?.parse(file, f.readText(), this)
    }.toList()
    val keys = extensions<StringStubIndexExtension<*>>("stubIndex").map { it.getKey() }
    stubs = files.flatMap { SyntaxTraverser.psiTraverser(it).filter(StubBasedPsiElement::class.java) }
      .filter { it.stubKey in keys }.groupBy { it.stubKey to it.name }
    for (extension in extensions<FileBasedIndexExtension<*, *>>("fileBasedIndex")) {
      fileIndexes[extension.getName().name] = extension to FileBasedIndex.build(extension, this)
    }
  }
}
