/*
 * A leaf filter that rejects every row and prints as "empty".
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 空条件：不命中任何数据
 */
class EmptyFilter : Filter() {
    override val hasChildren: Boolean
        get() = false

    override val children: Iterator<Filter>
        get() {
            // There are no children; hasChildren is false so callers do not get here.
            throw NotSupportedException()
        }

    override fun toString(): String {
        return "empty"
    }

    override fun match(keys: IDimensionKeys): Boolean {
        return false
    }
}
