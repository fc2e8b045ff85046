/*
 * Adds a target key, a calc unit id and a main-cube row index to the factor id and value pair from
 * the base node.
 */
package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.dataEntities.IDimensionKeys

class CalcUnitFactor(val targetKey: IDimensionKeys, val calcUnitId: Int, val mainCubeRowIndex: Long, factorId: Int, value: Any?) : CalcUnitFactorBasicNode(factorId, value)
{
    /**
     * Without a row index, mainCubeRowIndex is set to -1.
     */
    constructor(targetKey: IDimensionKeys, calcUnitId: Int, factorId: Int, value: Any?) : this(targetKey, calcUnitId, -1, factorId, value)
    /**
     * With only a row index, factorId is set to 0 and value to null.
     */
    constructor(targetKey: IDimensionKeys, calcUnitId: Int, mainCubeRowIndex: Long) : this(targetKey, calcUnitId, mainCubeRowIndex, 0, null)

    override fun toString(): String
    {
        return "[targetKey=$targetKey,calcUnitId=$calcUnitId,mainCubeRowIndex=$mainCubeRowIndex,factorId=$factorId,value=$value]"
    }
}
