// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.util

enum class ThreeState { YES, NO, UNSURE }
fun interface Processor<T> { fun process(t: T): Boolean }
object ObjectUtils { @JvmStatic fun <T> tryCast(o: Any?, type: Class<T>): T? = if (type.isInstance(o)) type.cast(o) else null }
