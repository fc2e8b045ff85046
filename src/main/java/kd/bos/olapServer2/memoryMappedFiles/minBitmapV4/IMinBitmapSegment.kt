package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.BitSet

internal interface IMinBitmapSegment {
    fun fill(values:LongArray ,dirtyFlags: BitSet);

    fun get(index:Long): Long
}
