/*
 * Classifies a SQL PSI element by how it executes. Routine calls are judged pure, impure or unsure
 * by following the routine index through the routines they call. DDL statements, DML statements
 * and elements whose type is IsImpure each map to a fixed non-pure flow. The top-level analyzer
 * tries its sub-analyzers in a fixed order and returns the result of the first one that accepts
 * the element. Routine results are cached per DbRoutine in a shared concurrent map, which is
 * cleared lazily after the routine index reports a rebuild. Each routine evaluation runs under a
 * lock and a read action, with a per-evaluation visited set that cuts recursive call cycles.
 */
package com.intellij.database.sql.backend.core

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.CasingProvider
import com.intellij.database.psi.DbRoutine
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.DbSqlUtilCore
import com.intellij.database.util.ObjectPaths
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilBase
import com.intellij.sql.dialects.SqlLanguageDialect
import com.intellij.sql.psi.ExecutionFlowAnalyzer
import com.intellij.sql.psi.IsImpure
import com.intellij.sql.psi.SqlDdlStatement
import com.intellij.sql.psi.SqlDmlStatement
import com.intellij.sql.psi.SqlElement
import com.intellij.sql.psi.SqlFunctionCallExpression
import com.intellij.util.ThreeState
import com.intellij.util.containers.CollectionFactory
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet
import java.util.concurrent.ConcurrentMap

class SqlGeneralExecutionFlowAnalyzer(project: Project) : ExecutionFlowAnalyzer<PsiElement> {
  private val myRoutineAnalyzer: ExecutionFlowAnalyzer<SqlFunctionCallExpression> = RoutineFlowAnalyzer(project)
  private val myDmlAnalyzer: ExecutionFlowAnalyzer<SqlDmlStatement> = DmlAnalyzer()
  private val myDdlAnalyzer: ExecutionFlowAnalyzer<SqlDdlStatement> = DdlAnalyzer()
  private val mySideEffectsProducingAnalyzer: ExecutionFlowAnalyzer<PsiElement> = SideEffectsProducingAnalyzer()

  override fun analyze(element: PsiElement): ExecutionFlowAnalyzer.Flow {
    return when {
      // Order matters because the first acceptable analyzer wins: function calls are checked
      // before statement kinds, and an element accepted by none gets UnknownFlow.
      myRoutineAnalyzer.isAcceptable(element) -> myRoutineAnalyzer.analyze(element as SqlFunctionCallExpression)
      myDdlAnalyzer.isAcceptable(element) -> myDdlAnalyzer.analyze(element as SqlDdlStatement)
      myDmlAnalyzer.isAcceptable(element) -> myDmlAnalyzer.analyze(element as SqlDmlStatement)
      mySideEffectsProducingAnalyzer.isAcceptable(element) -> mySideEffectsProducingAnalyzer.analyze(element)
      else -> ExecutionFlowAnalyzer.UnknownFlow
    }
  }

  /**
   * Keeps parity with analyze: true exactly when one of its four branches would be taken.
   */
  override fun isAcceptable(element: PsiElement): Boolean {
    return myRoutineAnalyzer.isAcceptable(element) || myDdlAnalyzer.isAcceptable(element) || myDmlAnalyzer.isAcceptable(element) || mySideEffectsProducingAnalyzer.isAcceptable(element)
  }

  private class DmlAnalyzer : ExecutionFlowAnalyzer<SqlDmlStatement> {
    override fun analyze(element: SqlDmlStatement): ExecutionFlowAnalyzer.Flow {
      return DmlFlow
    }

    override fun isAcceptable(e: PsiElement): Boolean {
      return e is SqlDmlStatement
    }

    /**
     * Singleton that reports not pure and routes transformers to their dml branch; DdlFlow and
     * CommonFlow follow the same pattern with their own branches.
     */
    object DmlFlow : ExecutionFlowAnalyzer.SimpleFlow(ThreeState.NO) {
      override fun <T> transform(transformer: ExecutionFlowAnalyzer.FlowTransformer<T>): T {
        return transformer.dml()
      }
    }
  }

  private class DdlAnalyzer : ExecutionFlowAnalyzer<SqlDdlStatement> {
    override fun analyze(element: SqlDdlStatement): ExecutionFlowAnalyzer.Flow {
      return DdlFlow
    }

    override fun isAcceptable(e: PsiElement): Boolean {
      return e is SqlDdlStatement
    }

    object DdlFlow : ExecutionFlowAnalyzer.SimpleFlow(ThreeState.NO) {
      override fun <T> transform(transformer: ExecutionFlowAnalyzer.FlowTransformer<T>): T {
        return transformer.ddl()
      }
    }
  }

  private class SideEffectsProducingAnalyzer : ExecutionFlowAnalyzer<PsiElement> {
    override fun analyze(element: PsiElement): ExecutionFlowAnalyzer.Flow {
      return CommonFlow
    }

    override fun isAcceptable(e: PsiElement): Boolean {
      // Accepts any element whose PSI element type is an IsImpure, whatever statement kind it
      // belongs to.
      return PsiUtilBase.getElementType(e) is IsImpure
    }

    object CommonFlow : ExecutionFlowAnalyzer.SimpleFlow(ThreeState.NO) {
      override fun <T> transform(transformer: ExecutionFlowAnalyzer.FlowTransformer<T>): T {
        return transformer.common()
      }
    }
  }


  private class RoutineFlowAnalyzer(project: Project) : ExecutionFlowAnalyzer<SqlFunctionCallExpression> {
    private val myProject: Project
    /**
     * Set from the message-bus listener and read in evaluate, so Volatile makes the flag visible
     * across threads without taking the lock.
     */
    @Volatile
    private var invalidateCache = false
    /**
     * Finished routine results, shared by all evaluations; an entry the garbage collector reclaims
     * just means the routine is recomputed.
     */
    private val myCachedValues: ConcurrentMap<DbRoutine, ExecutionFlowAnalyzer.Flow> = CollectionFactory.createConcurrentSoftMap()

    init {
      myProject = project
      // Results may be stale once the routine index is rebuilt, so the listener only raises a flag
      // and the next evaluate clears the cache.
      project.messageBus.connect().subscribe(SqlRoutineIndex.topic, object : SqlRoutineIndex.SqlRoutineIndexListener {
        override fun built() {
          invalidateCache = true
        }
      })
    }

    override fun analyze(call: SqlFunctionCallExpression): ExecutionFlowAnalyzer.Flow {
      // Any missing link yields UnknownFlow instead of a guess: no name, no resolution, an empty
      // resolution, or no local data source for the first routine.
      val nameElement = call.nameElement ?: return ExecutionFlowAnalyzer.UnknownFlow
      val routines = nameElement.dbResolve() ?: return ExecutionFlowAnalyzer.UnknownFlow
      if (routines.isEmpty()) return ExecutionFlowAnalyzer.UnknownFlow
      val dataSource = DbImplUtilCore.getMaybeLocalDataSource(routines.first().dataSource) ?: return ExecutionFlowAnalyzer.UnknownFlow
      // Serializes evaluations, so the check-and-clear of the cache in evaluate cannot interleave
      // with another evaluation's reads and writes.
      synchronized(this) {
        return FlowEvaluator(myProject, routines, call, dataSource).evaluate()
      }
    }

    override fun isAcceptable(e: PsiElement): Boolean {
      return e is SqlFunctionCallExpression
    }

    /**
     * One-shot evaluator for a single call; myVisited lives only for this evaluation, and context
     * plus the dialect are used to resolve nested calls.
     */
    private inner class FlowEvaluator(private val project: Project, private val routines: List<DbRoutine>, private val context: SqlElement, dataSource: LocalDataSource) {
      private val myDialect: SqlLanguageDialect = DbSqlUtilCore.getSqlDialect(dataSource)
      private val myVisited: ReferenceOpenHashSet<DbRoutine> = ReferenceOpenHashSet()
      fun evaluate(): ExecutionFlowAnalyzer.Flow {
        // Clearing before analysis keeps results computed against the old index from being reused.
        if (invalidateCache) {
          myCachedValues.clear()
          invalidateCache = false
        }
        // Resolution and index lookups read PSI and model data, so the whole traversal runs inside
        // a read action.
        return ReadAction.compute<ExecutionFlowAnalyzer.Flow, RuntimeException> { analyze(routines) }
      }

      private fun analyze(routines: List<DbRoutine>): ExecutionFlowAnalyzer.Flow {
        // Null results are dropped, so a routine cut off as a cycle does not count in the merge;
        // if A calls B and B calls A, B's nested analyze merges an empty list, which gives PURE.
        return mergeFlows(routines.mapNotNull { routine -> analyzeRoutine(routine) })
      }

      private fun analyzeRoutine(routine: DbRoutine): ExecutionFlowAnalyzer.Flow? {
        val existingValue = myCachedValues[routine]
        if (existingValue != null) return existingValue
        // The routine is already being analyzed further up this chain, so null marks a cycle.
        if (myVisited.contains(routine)) return null
        myVisited.add(routine)
        val path = ObjectPaths.of(routine, routine.dataSource.model as CasingProvider)
        val dataSource = DbImplUtilCore.getMaybeLocalDataSource(routine.dataSource)?.uniqueId ?: return null
        val values = SqlRoutineIndex.IdentifiablePath(dataSource, path).getValues(project)
        // A routine with no indexed bodies is treated as pure.
        val flow = if (values.isEmpty()) RoutineFlow.PURE
        else mergeFlows(values.map { value -> analyzeValue(value) })
        // Cached after the traversal, including results computed while a cycle was cut short.
        myCachedValues[routine] = flow
        return flow
      }

      private fun analyzeValue(value: SqlRoutineIndex.Value): ExecutionFlowAnalyzer.Flow {
        // A body the index marks impure decides the result at once, without looking at its calls.
        if (!value.pure) return RoutineFlow.NOT_PURE
        if (value.calls.isEmpty()) return RoutineFlow.PURE
        for (call in value.calls) {
          // A call that resolves to null is skipped, but one that resolves to an empty list makes
          // the body UNSURE.
          val resolved = call.dbResolve(context, myDialect) ?: continue
          if (resolved.isEmpty()) return RoutineFlow.UNSURE
          val result = analyze(resolved)
          // Only a PURE callee continues the scan; with calls [f, g] where f is PURE and g is
          // NOT_PURE, the loop returns NOT_PURE at g.
          if (!(result.isPure == ThreeState.NO || result.isPure == ThreeState.UNSURE)) continue
          return result
        }
        return RoutineFlow.PURE
      }

      private fun mergeFlows(flows: List<ExecutionFlowAnalyzer.Flow>): ExecutionFlowAnalyzer.Flow {
        // [PURE, PURE] gives PURE, [NOT_PURE, NOT_PURE] gives NOT_PURE and [PURE, NOT_PURE] gives
        // UNSURE; an empty list gives PURE because the first all() is vacuously true.
        return if (flows.all { flow -> flow.isPure == ThreeState.YES }) RoutineFlow.PURE
        else if (flows.all { flow -> flow.isPure == ThreeState.NO }) RoutineFlow.NOT_PURE
        else RoutineFlow.UNSURE
      }
    }

    /**
     * Flows for routine calls; all three go through the routine branch of a transformer and differ
     * only in isPure.
     */
    private enum class RoutineFlow(private val pure: ThreeState) : ExecutionFlowAnalyzer.Flow {
      PURE(ThreeState.YES),
      NOT_PURE(ThreeState.NO),
      UNSURE(ThreeState.UNSURE);

      override fun isPure(): ThreeState {
        return pure
      }

      override fun <T> transform(transformer: ExecutionFlowAnalyzer.FlowTransformer<T>): T {
        return transformer.routine()
      }
    }
  }
}
