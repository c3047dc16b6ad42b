// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.openapi.util

class TextRange(val startOffset: Int, val endOffset: Int)
