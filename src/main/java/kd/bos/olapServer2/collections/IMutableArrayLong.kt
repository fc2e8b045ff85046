/*
 * Long array that adds writes by index, resizing and filling every slot with one value.
 */
package kd.bos.olapServer2.collections

interface IMutableArrayLong : IImmutableArrayLong {
    operator fun set(index : Long, value : Long);
    
    fun resize(newSize : Long);
    
    fun fill(value : Long);
}
