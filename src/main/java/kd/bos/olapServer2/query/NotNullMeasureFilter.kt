/*
 * Keeps only measure values that are not null.
 */
package kd.bos.olapServer2.query

import java.util.function.Predicate

internal object NotNullMeasureFilter : Predicate<Any?> {
    override fun test(measureValue: Any?): Boolean {
        return measureValue != null
    }
}
