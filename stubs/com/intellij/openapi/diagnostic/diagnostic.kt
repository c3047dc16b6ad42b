// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
  fun error(t: Throwable) = System.err.println("$name: $t")
  companion object { @JvmStatic fun getInstance(c: Class<*>) = Logger(c.name) }
}
