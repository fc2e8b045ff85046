/*
 * A leaf filter that matches every set of dimension keys; it has no children, and asking for its
 * children iterator throws NotSupportedException.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 全条件
 */
class FullFilter : Filter() {
    override val hasChildren: Boolean
        get() = false

    override val children: Iterator<Filter>
        get() {
            throw NotSupportedException()
        }

    override fun toString():String{
        return "full"
    }

    override fun match(keys: IDimensionKeys):Boolean{
        return true
    }
}
