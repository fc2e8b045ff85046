/*
 * Scans index positions, telling empty values from valid ones and counting runs of each.
 */
package kd.bos.olapServer2.collections

interface IIndexScanner {
    fun isEmptyValue( index : Long) : Boolean
    fun getNextEmptyCount( index : Long, maxEmptyCount : Long) : Long
    /**
     * Passes Long.MAX_VALUE as minValidCount to the two-argument overload.
     */
    fun getNextValidCount( index : Long) : Long { return getNextValidCount(index, Long.MAX_VALUE) }
    fun getNextValidCount( index : Long, minValidCount : Long) : Long
}
