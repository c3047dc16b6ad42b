// Stand-in for JetBrains' nullability annotations, written for this project.
package org.jetbrains.annotations

/**
 * Unlike JetBrains' annotations, these cannot be put on fields or local variables.
 */
@Target(AnnotationTarget.TYPE, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER) annotation class NotNull
@Target(AnnotationTarget.TYPE, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER) annotation class Nullable
