// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.openapi.application

import com.intellij.util.Processor

object ApplicationManager { @JvmStatic fun getApplication() = Application() }
class Application { fun isUnitTestMode() = false }
fun interface ThrowableComputable<T, E : Throwable> { fun compute(): T }
/**
 * No read lock here, unlike IntelliJ.
 */
object ReadAction { fun <T, E : Throwable> compute(computation: ThrowableComputable<T, E>) = computation.compute() }
abstract class QueryExecutorBase<R, P>(requireReadAction: Boolean) { abstract fun processQuery(p: P, consumer: Processor<in R>) }
