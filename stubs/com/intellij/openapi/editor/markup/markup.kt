// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.openapi.editor.markup

class TextAttributes { companion object { @JvmField val ERASE_MARKER = TextAttributes() } }
