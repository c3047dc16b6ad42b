// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.util.indexing

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.search.SearchScope
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.KeyDescriptor
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

class ID<K, V> private constructor(val name: String) { companion object { fun <K, V> create(name: String) = ID<K, V>(name) } }
fun interface DataIndexer<K, V, I> { fun map(input: I): Map<K, V> }
class FileContent(val file: VirtualFile, val psiFile: PsiFile, val project: Project)

abstract class FileBasedIndexExtension<K, V> {
  abstract fun getName(): ID<K, V>
  abstract fun getIndexer(): DataIndexer<K, V, FileContent>
  abstract fun getKeyDescriptor(): KeyDescriptor<K>
  abstract fun getValueExternalizer(): DataExternalizer<V>
  abstract fun getVersion(): Int
  abstract fun getInputFilter(): FileBasedIndex.InputFilter
  abstract fun dependsOnFileContent(): Boolean
}

open class DefaultFileTypeSpecificInputFilter(vararg fileTypes: FileType) : FileBasedIndex.InputFilter {
  /**
   * Accepts every file and ignores the file types it is given, unlike the platform's filter, which
   * accepts only files of those types.
   */
  override fun acceptInput(file: VirtualFile) = true
}

/** Keeps each file's map only serialized, through the extension's key descriptor and externalizer. */
@Suppress("UNCHECKED_CAST")
object FileBasedIndex {
  fun interface InputFilter { fun acceptInput(file: VirtualFile): Boolean }

  fun getInstance() = this

  fun <K, V> build(extension: FileBasedIndexExtension<K, V>, project: Project) = project.files.filter { extension.getInputFilter().acceptInput(it.virtualFile) }.map {
    val bytes = ByteArrayOutputStream()
    val out = DataOutputStream(bytes)
    val map = extension.getIndexer().map(FileContent(it.virtualFile, it, project))
    out.writeInt(map.size)
    map.forEach { (k, v) -> extension.getKeyDescriptor().save(out, k); extension.getValueExternalizer().save(out, v) }
    bytes.toByteArray()
  }

  /**
   * Reads the maps of every file of the scope's project, unlike the platform, which returns values
   * only from files inside the given scope.
   */
  fun <K, V> getValues(id: ID<K, V>, key: K, scope: SearchScope): List<V> {
    val (extension, maps) = scope.project.fileIndexes.getValue(id.name) as Pair<FileBasedIndexExtension<K, V>, List<ByteArray>>
    return maps.flatMap { bytes ->
      val input = DataInputStream(bytes.inputStream())
      List(input.readInt()) { extension.getKeyDescriptor().read(input) to extension.getValueExternalizer().read(input) }
        .filter { extension.getKeyDescriptor().isEqual(it.first, key) }.map { it.second }
    }
  }
}
