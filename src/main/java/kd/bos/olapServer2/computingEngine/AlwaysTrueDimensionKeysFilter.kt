/*
 * Filter that accepts every dimension key without inspecting it.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

internal object AlwaysTrueDimensionKeysFilter : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return true
    }
}
