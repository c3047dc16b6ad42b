// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.psi.stubs

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class StubIndexKey<K, Psi>(name: String) { companion object { @JvmStatic fun <K, Psi> createIndexKey(name: String) = StubIndexKey<K, Psi>(name) } }

abstract class StringStubIndexExtension<Psi> {
  open fun getVersion() = 0
  abstract fun getKey(): StubIndexKey<String, Psi>
}

/** An element the host puts in the stub index under [stubKey] and its [name]. */
interface StubBasedPsiElement : PsiElement {
  val stubKey: StubIndexKey<String, *>
  val name: String
}

object StubIndex {
  @Suppress("UNCHECKED_CAST")
  fun <Psi> getElements(key: StubIndexKey<String, Psi>, name: String, project: Project) = project.stubs[key to name].orEmpty() as List<Psi>
}
