// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.util.io

import java.io.DataInput
import java.io.DataOutput

interface DataExternalizer<T> {
  fun save(out: DataOutput, value: T?)
  fun read(input: DataInput): T
}

interface KeyDescriptor<T> : DataExternalizer<T> {
  fun getHashCode(value: T?): Int
  fun isEqual(val1: T?, val2: T?): Boolean
}

object IOUtil {
  fun writeUTF(out: DataOutput, s: String) = out.writeUTF(s)
  fun readUTF(input: DataInput): String = input.readUTF()
}
