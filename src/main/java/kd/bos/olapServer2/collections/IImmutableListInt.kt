/*
 * Read-only list of Int values by Long index, with a default batch read.
 */
package kd.bos.olapServer2.collections

interface IImmutableListInt {
    val count : Long
    operator fun get( index : Long) : Int

    /**
     * Copies start through end inclusive into result from slot 0, one get call each; result needs
     * end - start + 1 slots, so 3..5 fills three.
     */
    fun batchGet( start : Long, end : Long, result : IntArray)
    {
        
        var resultIndex = 0
        for (i in (start .. end)){
            
            result[resultIndex++] = get(i)
        }
    }
}
