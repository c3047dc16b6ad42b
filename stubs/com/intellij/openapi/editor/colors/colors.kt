// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.openapi.editor.colors

interface TextAttributesKey { val externalName: String }
