/*
 * Matches exactly the dimension keys that the wrapped filter x does not match.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

internal class NotDimensionKeysFilter(val x: IDimensionKeysFilter) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return !x.match(key)
    }
}
