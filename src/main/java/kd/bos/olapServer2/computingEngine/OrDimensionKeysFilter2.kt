/*
 * Combines two dimension-key filters so a key matches when either one does; y is not consulted
 * once x matches.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

internal class OrDimensionKeysFilter2(val x: IDimensionKeysFilter, val y: IDimensionKeysFilter) :
    IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return x.match(key) || y.match(key)
    }
}
