// Stand-in for the IDE's database plugin, written for this project.
package com.intellij.database.psi

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.srcStorage.DbSrcUtilsCore
import com.intellij.database.model.CasingProvider
import com.intellij.database.model.DasRoutine
import com.intellij.database.model.ObjectKind
import com.intellij.database.util.DbSqlUtilCore
import com.intellij.database.util.ObjectPath
import com.intellij.database.util.ObjectPaths
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.sql.dialects.Dbms
import com.intellij.sql.dialects.SqlLanguageDialectEx
import com.intellij.sql.psi.impl.SqlProcedureDefinitionImpl
import java.io.File
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

class DbDataSource(val delegate: LocalDataSource, project: Project) {
  val model by lazy { DbModel(this, project) }
}

/** The routines of a data source's DB source files: a routine file gives one, a package body one per routine in it. */
class DbModel(dataSource: DbDataSource, project: Project) : CasingProvider {
  /**
   * Routines come only from DB source files, read from the project's files when the lazy model is
   * first built.
   */
  val routines = project.files.filter { DbSrcUtilsCore.getDataSource(it.virtualFile) == dataSource.delegate.uniqueId }.flatMap { file ->
    val path = DbSrcUtilsCore.getFullPath(file.virtualFile.path)!!
    when (path.kind) {
      ObjectKind.ROUTINE -> listOf(DbRoutine(dataSource, path))
      ObjectKind.BODY -> SyntaxTraverser.psiTraverser(file).filter(SqlProcedureDefinitionImpl::class.java).map {
        val name = ObjectPaths.of(it, DbSqlUtilCore.getSqlDialect(file) as SqlLanguageDialectEx).name
        DbRoutine(dataSource, ObjectPath.create(name, ObjectKind.ROUTINE, false, null, path.parent))
      }
      else -> emptyList()
    }
  }
}

class DbRoutine(val dataSource: DbDataSource, val path: ObjectPath) : PsiElement, DasRoutine

private val dataSources = ConcurrentHashMap<Project, List<DbDataSource>>()

/** Each folder `dbsrc/<id>/` of the project; `dataSources.properties` gives its DBMS. */
fun dataSources(project: Project) = dataSources.getOrPut(project) {
  // Data sources are dbsrc folders with DBMS names in a properties file, not the IDE's configured
  // data sources.
  val dbms = Properties().apply { File(project.basePath, "dataSources.properties").reader().use(::load) }
  File(project.basePath, "dbsrc").listFiles().orEmpty().sorted().map { DbDataSource(LocalDataSource(it.name, dbms.getProperty(it.name)?.let(Dbms::valueOf)), project) }
}
