/*
 * Read access to a sorted list of segment-index and segment-info pairs.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

interface IImmutableListSegmentInfo {
    val count : Long

    fun getSegmentIndex(index : Long) : Long

    fun getSegmentInfo(index : Long) : Long

    fun getRealIndex(index : Long) : Long
}
