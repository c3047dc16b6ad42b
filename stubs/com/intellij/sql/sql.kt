// Stand-in for the IDE's SQL plugin, written for this project.
package com.intellij.sql

import com.intellij.openapi.fileTypes.FileType

object SqlFileType : FileType { val INSTANCE get() = this }

object SqlBundle {
  private val messages = mapOf("SqlAnnotator.inspection.message.outer.query.column" to "Outer query column")
  @JvmStatic fun message(key: String) = messages.getValue(key)
}
