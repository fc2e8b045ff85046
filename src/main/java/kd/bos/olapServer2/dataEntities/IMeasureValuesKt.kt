package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.common.undefined

/**
 * Checks each measure by identity against the shared undefined marker, and returns true when there
 * are no measures at all.
 */
fun IMeasureValues.allValuesIsUndefined():Boolean
{
    if(this.count==1) return this[0] === undefined
    for(i in 0 until this.count) if (this[i] !== undefined) return false
    return true
}
