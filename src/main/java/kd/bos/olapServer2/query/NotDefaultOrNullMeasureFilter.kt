/*
 * Keeps measure values that DragonEngine does not treat as a default value.
 */
package kd.bos.olapServer2.query

import java.util.function.Predicate

import kd.bos.olapServer.grammar.DragonEngine

internal object NotDefaultOrNullMeasureFilter : Predicate<Any?> {
    override fun test(measureValue: Any?): Boolean {
        return !DragonEngine.isDefaultValue(measureValue)
    }
}
