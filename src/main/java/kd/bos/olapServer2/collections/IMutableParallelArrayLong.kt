/*
 * Long array that adds volatile reads and compare-and-set updates for each index.
 */
package kd.bos.olapServer2.collections

interface IMutableParallelArrayLong : IMutableArrayLong {
    fun getVolatile(index : Long) : Long;
    fun compareAndSet( index : Long, expect : Long, value : Long): Boolean;
}
