/*
 * Builds a file-based index over SQL source files that belong to a data source and whose source
 * path is a routine, or a body when the dialect's DBMS is Oracle. For each procedure definition it
 * records whether the definition contains any DML or DDL statement, plus the name text and
 * reference type of each function call inside it. Entries are keyed by data source plus object
 * path. Keys and values are stored as UTF strings, with batches ended by a terminator string. The
 * top-level functions read entries back across project and library scope and resolve stored calls
 * to database routines by rebuilding reference expressions.
 */
package com.intellij.database.sql.backend.core

import com.intellij.database.dataSource.srcStorage.DbSrcUtilsCore
import com.intellij.database.model.ObjectKind
import com.intellij.database.psi.DbRoutine
import com.intellij.database.util.DbSqlUtilCore
import com.intellij.database.util.ObjectPath
import com.intellij.database.util.ObjectPaths
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.search.ProjectAndLibrariesScope
import com.intellij.sql.SqlFileType
import com.intellij.sql.dialects.SqlLanguageDialect
import com.intellij.sql.dialects.SqlLanguageDialectEx
import com.intellij.sql.psi.SqlCompositeElementTypes
import com.intellij.sql.psi.SqlDdlStatement
import com.intellij.sql.psi.SqlDmlStatement
import com.intellij.sql.psi.SqlFunctionCallExpression
import com.intellij.sql.psi.SqlReferenceElementType
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.impl.SqlImplUtil
import com.intellij.sql.psi.impl.SqlProcedureDefinitionImpl
import com.intellij.sql.psi.impl.SqlPsiElementFactory
import com.intellij.sql.util.SqlTokenRegistry
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.IOUtil
import com.intellij.util.io.KeyDescriptor
import com.intellij.util.messages.Topic
import java.io.DataInput
import java.io.DataOutput

class SqlRoutineIndex : FileBasedIndexExtension<SqlRoutineIndex.IdentifiablePath, List<SqlRoutineIndex.Value>>() {
  override fun getName(): ID<IdentifiablePath, List<Value>> {
    return indexId
  }

  /**
   * The indexer parses PSI, so the index is rebuilt from file content rather than from file
   * metadata alone.
   */
  override fun dependsOnFileContent() = true

  /**
   * A file with no data source or no resolvable source path yields an empty map, and no listener
   * notification is sent for it.
   */
  override fun getIndexer() = DataIndexer<IdentifiablePath, List<Value>, FileContent> {
    val file = it.file
    val dataSource = DbSrcUtilsCore.getDataSource(file) ?: return@DataIndexer emptyMap()
    val srcPath = DbSrcUtilsCore.getFullPath(file.path) ?: return@DataIndexer emptyMap()
    val psiFile = it.psiFile
    val sqlDialect = DbSqlUtilCore.getSqlDialect(psiFile) as? SqlLanguageDialectEx

    // A null dialect counts as non-Oracle, so a BODY path is then skipped.
    if (srcPath.kind != ObjectKind.ROUTINE && (srcPath.kind != ObjectKind.BODY || sqlDialect?.dbms?.isOracle != true)) {
      return@DataIndexer emptyMap()
    }

    // Expansion stops at each procedure definition, so definitions nested inside another one are
    // not collected on their own. The outer definition's traversal covers them. Definitions that
    // map to the same key are grouped into one list. Listeners are notified synchronously once
    // this file's map is built, even when it is empty.
    SyntaxTraverser.psiTraverser(psiFile)
      .expand { it !is SqlProcedureDefinitionImpl }
      .filter(SqlProcedureDefinitionImpl::class.java)
      .map { IdentifiablePath(dataSource, pathFor(it, srcPath)) to valueFromDefinition(it) }
      .groupBy { (key, _) -> key }
      .mapValues { (_, pairs) -> pairs.map { (_, v) -> v } }
      .also { _ ->
        it.project.messageBus.syncPublisher(topic).built()
      }
  }

  /**
   * A ROUTINE file uses its own path for every definition. For a BODY, each definition gets its
   * own name, kind, quoting and identity placed under the body's parent, so routines in a body
   * become siblings of that body.
   */
  private fun pathFor(definition: SqlProcedureDefinitionImpl, path: ObjectPath): ObjectPath {
    if (path.kind == ObjectKind.ROUTINE) return path
    val parent = path.parent
    val defPath = ObjectPaths.of(definition, DbSqlUtilCore.getSqlDialect(definition) as SqlLanguageDialectEx)
    return ObjectPath.create(defPath.name, defPath.kind, defPath.isQuoted, defPath.identity, parent)
  }

  /**
   * The definition itself is excluded, and pure is true only when no DML or DDL statement appears
   * anywhere below it.
   */
  private fun valueFromDefinition(definition: SqlProcedureDefinitionImpl): Value {
    val functionTraverser = SqlImplUtil.sqlTraverser(definition).filter { it != definition }
    val pure = functionTraverser
      .filter { it is SqlDmlStatement || it is SqlDdlStatement }
      .traverse().isEmpty

    val functionCalls = functionTraverser.filter(SqlFunctionCallExpression::class.java).toList()

    return Value(pure, references(functionCalls))
  }

  /**
   * Calls with no name element or no text are dropped. The type is the reference element type's
   * string form, which asReference later looks up again.
   */
  private fun references(calls: List<SqlFunctionCallExpression>) =
    calls.mapNotNull {
      it.nameElement.let { n ->
        val text = n?.text
        if (n == null || text == null) null
        else Call(text, n.referenceElementType.toString())
      }
    }.toTypedArray()

  override fun getInputFilter(): FileBasedIndex.InputFilter {
    return SqlRoutineIndexInputFilter(arrayOf<FileType>(SqlFileType.INSTANCE))
  }

  override fun getKeyDescriptor(): KeyDescriptor<IdentifiablePath> {
    return object : KeyDescriptor<IdentifiablePath> {
      /**
       * A null key hashes to 0, and save writes nothing for it.
       */
      override fun getHashCode(value: IdentifiablePath?) = value?.hashCode() ?: 0

      override fun save(out: DataOutput, value: IdentifiablePath?) {
        value?.write(out)
      }

      override fun read(input: DataInput) = readPath(input)

      override fun isEqual(val1: IdentifiablePath?, val2: IdentifiablePath?) = val1 == val2
    }
  }

  override fun getValueExternalizer(): DataExternalizer<List<Value>> {
    return object : DataExternalizer<List<Value>> {
      override fun save(out: DataOutput, value: List<Value>?) {
        if (value == null) return
        value.writePersistentBatch(out)
      }

      override fun read(input: DataInput): List<Value> {
        // Mirrors writePersistentBatch: the batch reader hands over each Value's first string as
        // the pure flag, then a nested batch reads each call's text, and its type is read next.
        // For example, "true", "f", "t", "$", "$" yields one Value(pure = true, [Call("f", "t")]).
        return input.readBatch { i, value ->
          Value(value.toBoolean(), i.readBatch { _, c ->
            val type = IOUtil.readUTF(i)
            Call(c, type)
          }.toTypedArray())
        }
      }
    }
  }

  /**
   * Raising this number makes the platform discard and rebuild stored data, which is needed
   * whenever the serialized layout changes.
   */
  override fun getVersion(): Int = 1

  private fun readPath(input: DataInput): IdentifiablePath {
    return IdentifiablePath(IOUtil.readUTF(input), readSrcPath(input))
  }

  /**
   * The names and kinds batches are parallel lists read root first, and each element becomes the
   * parent of the next. Every element is created quoted, only the last one gets the disambiguator,
   * and unknown kind codes become NONE.
   */
  private fun readSrcPath(input: DataInput): ObjectPath {
    val names = input.readBatch()
    val kinds = input.readBatch()
    val disambiguator = input.readUtfNullable()

    var parent: ObjectPath? = null
    names.forEachIndexed { i, n ->
      val kind = DbSrcUtilsCore.findKind(kinds[i]) ?: ObjectKind.NONE
      parent = ObjectPath.create(n, kind, true, if (i == names.size - 1) disambiguator else null, parent)
    }

    return parent!!
  }

  private fun DataInput.readBatch() = readBatch({ _, it: String -> it })

  /**
   * Reading stops at the terminator or a null string. The reader lambda may consume further
   * strings for the same item.
   */
  private fun <T> DataInput.readBatch(reader: (input: DataInput, string: String) -> T): MutableList<T> {
    var value = IOUtil.readUTF(this)
    val values = mutableListOf<T>()
    while (value != null && value != batchTerminator) {
      values.add(reader(this, value))
      value = IOUtil.readUTF(this)
    }
    return values
  }

  interface Persistent {
    fun write(output: DataOutput)
  }

  data class IdentifiablePath(val dataSource: String, val path: ObjectPath) : Persistent {
    override fun write(output: DataOutput) {
      IOUtil.writeUTF(output, dataSource)
      write(path, output)
    }

    /**
     * readSrcPath treats the first name as the root, so forEach must yield elements in the same
     * order for the path to survive a round trip.
     */
    private fun write(objectPath: ObjectPath, output: DataOutput) {
      val names = mutableListOf<String>()
      val kinds = mutableListOf<String>()
      objectPath.forEach {
        names.add(it.name)
        kinds.add(it.kind.code())
      }

      names.writeBatch(output)
      kinds.writeBatch(output)

      // Only the last element's identity is kept, and null is written as the null marker.
      output.writeUtfNullable(objectPath.identity)
    }
  }

  data class Value(val pure: Boolean, val calls: Array<Call>) : Persistent {
    override fun write(output: DataOutput) {
      IOUtil.writeUTF(output, pure.toString())
      calls.asIterable().writePersistentBatch(output)
    }

    /**
     * The calls field is an array, so equality and hashing compare contents instead of references.
     * For pure = true, 1231 + 31 * 1231 gives 39392 plus the array's content hash.
     */
    override fun equals(other: Any?): Boolean = other is Value && other.pure == pure && calls.contentEquals(other.calls)
    override fun hashCode(): Int {
      var result = pure.hashCode()
      result += 31 * result + calls.contentHashCode()
      return result
    }
  }

  data class Call(val text: String, val type: String) : Persistent {
    override fun write(output: DataOutput) {
      IOUtil.writeUTF(output, text)
      IOUtil.writeUTF(output, type)
    }
  }

  companion object {
    val indexId: ID<IdentifiablePath, List<Value>> = ID.create("sql.routine.index")
    val topic: Topic<SqlRoutineIndexListener> = Topic("sql.routine.index.listener", SqlRoutineIndexListener::class.java)

    /**
     * The terminator ends every written batch, and nullValue stands in for a null string.
     */
    private const val batchTerminator = "$"
    private const val nullValue = "<null>"

    private fun Iterable<String>.writeBatch(output: DataOutput) =
      map { SqlRoutineIndexPersistentString(it) }.writePersistentBatch(output)

    private fun Iterable<Persistent>.writePersistentBatch(output: DataOutput) {
      forEach { it.write(output) }
      IOUtil.writeUTF(output, batchTerminator)
    }

    private fun DataInput.readUtfNullable(): String? = IOUtil.readUTF(this).let { if (it == nullValue) null else it }

    private fun DataOutput.writeUtfNullable(value: String?) = IOUtil.writeUTF(this, value ?: nullValue)
  }

  interface SqlRoutineIndexListener {
    fun built()
  }
}

internal fun SqlRoutineIndex.IdentifiablePath.getValues(project: Project): List<SqlRoutineIndex.Value> {
  // Values from every file that indexed the same key are merged into one list.
  return FileBasedIndex.getInstance().getValues(SqlRoutineIndex.indexId, this, ProjectAndLibrariesScope(project)).flatten()
}

/**
 * A missing or non-reference element type falls back to a function reference. The expression is
 * built from the stored text in the given dialect, with context used for resolution.
 */
private fun SqlRoutineIndex.Call.asReference(context: PsiElement, dialect: SqlLanguageDialect): SqlReferenceExpression? {
  val type = SqlTokenRegistry.findCompositeType(this.type)
  val refType = type as? SqlReferenceElementType
                ?: SqlCompositeElementTypes.SQL_FUNCTION_REFERENCE
  return SqlPsiElementFactory.createReferenceFromText(this.text, dialect, refType, context)
}

internal fun SqlReferenceExpression.dbResolve(): List<DbRoutine> {
  // Only resolved targets that are DbRoutine instances are kept.
  return SqlImplUtil.resolveVisible(this).mapNotNull { it.element as? DbRoutine }
}

internal fun SqlRoutineIndex.Call.dbResolve(context: PsiElement, dialect: SqlLanguageDialect): List<DbRoutine>? {
  // Returns null when no reference expression could be created.
  val expression = asReference(context, dialect)
  return expression?.dbResolve()
}
