/*
 * Restricts routine indexing, beyond the given file types, to files that DbSrcUtilsCore reports as
 * database source files.
 */
package com.intellij.database.sql.backend.core

import com.intellij.database.dataSource.srcStorage.DbSrcUtilsCore
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter

class SqlRoutineIndexInputFilter internal constructor(fileTypes: Array<FileType>) : DefaultFileTypeSpecificInputFilter(*fileTypes) {
  override fun acceptInput(file: VirtualFile): Boolean {
    return DbSrcUtilsCore.isDbSrcFile(file)
  }
}
