// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.openapi.fileTypes

interface FileType
