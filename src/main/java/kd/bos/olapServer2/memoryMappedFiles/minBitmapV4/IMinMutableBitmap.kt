/*
 * Declares one update taking an index, values and dirty flags.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.BitSet

interface IMinMutableBitmap {

        fun update(index:Long, values:LongArray, dirtyFlags: BitSet);
}
