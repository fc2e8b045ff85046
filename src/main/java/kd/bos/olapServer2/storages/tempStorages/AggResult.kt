/*
 * Holds one aggregation result: a measure value (undefined until set), its dimension keys (empty
 * by default), and a main-cube key index that defaults to -2.
 */
package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.storages.EmptyDimensionKeys

class AggResult(var measureValue: Any? = undefined,
                var key: IDimensionKeys = EmptyDimensionKeys,
                var targetKeyIndexAtMainCube: Long = -2
)
