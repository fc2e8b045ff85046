/*
 * Int array that adds writes by index, resizing and filling every slot with one value.
 */
package kd.bos.olapServer2.collections

interface IMutableArrayInt : IImmutableArrayInt {
    operator fun set(index : Long, value : Int);
    
    fun resize(newSize : Long);
    
    fun fill(value : Int);
}
