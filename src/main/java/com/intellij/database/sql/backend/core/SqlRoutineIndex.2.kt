package com.intellij.database.sql.backend.core

import com.intellij.database.psi.DbRoutine
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.ResolveResult
import com.intellij.psi.search.ProjectAndLibrariesScope
import com.intellij.sql.dialects.SqlLanguageDialect
import com.intellij.sql.psi.SqlCompositeElementTypes
import com.intellij.sql.psi.SqlReferenceElementType
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.impl.SqlImplUtil
import com.intellij.sql.psi.impl.SqlPsiElementFactory
import com.intellij.sql.util.SqlTokenRegistry
import com.intellij.util.indexing.FileBasedIndex

internal fun SqlRoutineIndex.IdentifiablePath.getValues(project: Project): List<SqlRoutineIndex.Value> {
  val id = SqlRoutineIndex.indexId
  return FileBasedIndex.getInstance().getValues(id, this, ProjectAndLibrariesScope(project)).flatten()
}

private fun SqlRoutineIndex.Call.asReference(context: PsiElement, dialect: SqlLanguageDialect): SqlReferenceExpression? {
  val type = SqlTokenRegistry.findCompositeType(this.type)
  val refType = type as? SqlReferenceElementType
                ?: SqlCompositeElementTypes.SQL_FUNCTION_REFERENCE
  return SqlPsiElementFactory.createReferenceFromText(this.text, dialect, refType, context)
}

internal fun SqlReferenceExpression.dbResolve(): List<DbRoutine> {
  return SqlImplUtil.resolveVisible(this).mapNotNull { (it as ResolveResult).element as? DbRoutine }
}

internal fun SqlRoutineIndex.Call.dbResolve(context: PsiElement, dialect: SqlLanguageDialect): List<DbRoutine>? {
  val expression = asReference(context, dialect)
  return expression?.dbResolve()
}
