// Stand-in for the IDE's SQL plugin, written for this project.
package com.intellij.sql.util

import com.intellij.sql.psi.SqlCompositeElementTypes

object SqlTokenRegistry {
  fun findCompositeType(name: String) = SqlCompositeElementTypes.run { listOf(SQL_TABLE_REFERENCE, SQL_COLUMN_REFERENCE, SQL_FUNCTION_REFERENCE) }.find { it.toString() == name }
}
