// Stand-in for the IDE's database plugin, written for this project.
package com.intellij.database.model

import com.intellij.psi.PsiElement

enum class ObjectKind {
  /**
   * A short list; the plugin's ObjectKind also has views, indexes and more.
   */
  NONE, SCHEMA, PACKAGE, BODY, ROUTINE, TABLE, COLUMN, ARGUMENT, LOCAL_ALIAS, SYNONYM, QUERY_PARAMETER, VARIABLE, LABEL;
  fun code() = name.lowercase()
}

interface CasingProvider
interface DasObject
interface DasTable : DasObject
interface DasColumn : DasObject
interface DasRoutine : DasObject
interface DasNamespace : DasObject
interface DasUserDefinedType : DasObject
interface PsiTable : DasTable, PsiElement { val name: String }
interface PsiColumn : DasColumn, PsiElement { val table: DasTable }
