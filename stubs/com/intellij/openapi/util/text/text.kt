// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.openapi.util.text

object StringUtil { @JvmStatic fun isNotEmpty(s: String?) = !s.isNullOrEmpty() }
