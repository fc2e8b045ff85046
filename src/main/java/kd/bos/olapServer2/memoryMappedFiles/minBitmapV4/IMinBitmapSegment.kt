/*
 * Fills a segment from values and dirty flags, and reads positions.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.BitSet

interface IMinBitmapSegment {
    fun fill(values:LongArray ,dirtyFlags: BitSet);

    fun get(index:Long): Long
}
