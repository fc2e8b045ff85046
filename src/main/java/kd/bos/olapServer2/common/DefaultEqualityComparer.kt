/*
 * Adapts IDimensionKeys to IEqualityComparer by delegating to its equals2 and hashCode2.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.dataEntities.IDimensionKeys

object DefaultEqualityComparer: IEqualityComparer<IDimensionKeys> {
    override fun equals(x: IDimensionKeys, y: IDimensionKeys): Boolean {
        return x.equals2(y)
    }

    override fun getHashCode(obj: IDimensionKeys): Long {
        return obj.hashCode2()
    }
}
