/*
 * Matches a row only when every child filter matches it; with no children it matches every row.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * All filters are meets
 */
class AndFilter : ContainerFilter() {
    override val keyword: String
        get() { return "and" }

    override fun match(keys: IDimensionKeys): Boolean {
        // Stops at the first child that does not match.
        for (item in children) {
            if (!item.match(keys))
                return false
        }
        return true
    }
}
