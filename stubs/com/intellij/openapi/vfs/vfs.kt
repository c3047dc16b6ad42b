// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.openapi.vfs

data class VirtualFile(val path: String)
