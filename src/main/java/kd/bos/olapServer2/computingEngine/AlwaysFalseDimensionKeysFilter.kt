/*
 * Filter that rejects every dimension key, regardless of its content.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

object AlwaysFalseDimensionKeysFilter : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return false
    }
}
