// Stand-in for the IDE's database plugin, written for this project.
package com.intellij.database.dataSource.srcStorage

import com.intellij.database.model.ObjectKind
import com.intellij.database.util.ObjectPath
import com.intellij.openapi.vfs.VirtualFile

/** A DB source file is `dbsrc/<data source>/<name>.<kind code>/…/<name>.<kind code>.sql`. */
object DbSrcUtilsCore {
  private val SOURCE = Regex(".*/dbsrc/([^/]+)/(.+)\\.sql")
  fun getDataSource(file: VirtualFile) = SOURCE.matchEntire(file.path)?.groupValues?.get(1)
  fun getFullPath(path: String) = SOURCE.matchEntire(path)?.groupValues?.get(2)?.split("/")?.fold(null as ObjectPath?) { parent, segment ->
    ObjectPath.create(segment.substringBeforeLast('.'), findKind(segment.substringAfterLast('.', "")) ?: ObjectKind.NONE, false, null, parent)
  }
  fun findKind(code: String) = ObjectKind.entries.find { it.code() == code }
  fun isDbSrcFile(file: VirtualFile) = getFullPath(file.path) != null
}
