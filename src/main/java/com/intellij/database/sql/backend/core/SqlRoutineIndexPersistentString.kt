/*
 * Index value wrapping one string, which it writes to the output in IOUtil's UTF form.
 */
package com.intellij.database.sql.backend.core

import com.intellij.util.io.IOUtil
import java.io.DataOutput

class SqlRoutineIndexPersistentString internal constructor(private val value: String) : SqlRoutineIndex.Persistent {
  override fun write(output: DataOutput) {
    IOUtil.writeUTF(output, value)
  }
}
