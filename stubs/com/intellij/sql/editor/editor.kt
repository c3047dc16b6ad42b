// Stand-in for the IDE's SQL plugin, written for this project.
package com.intellij.sql.editor

import com.intellij.openapi.editor.colors.TextAttributesKey

enum class SqlColors : TextAttributesKey {
  SQL_EXTERNAL_TOOL, SQL_TYPE, SQL_OUTER_QUERY_COLUMN, SQL_COLUMN, SQL_SCHEMA, SQL_TABLE, SQL_LOCAL_ALIAS, SQL_PARAMETER,
  SQL_VARIABLE, SQL_LABEL, SQL_PROCEDURE, SQL_SYNTHETIC_ENTITY, SQL_DATABASE_OBJECT;
  override val externalName get() = name
}
