/*
 * Reads one value from a single file's byte buffer into an EncodeContext. A len of up to 252 means
 * the bytes sit in one piece, 255 marks a value chained over 252-byte blocks, and any other length
 * throws. close does nothing.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.Closeable

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class ImmutableHeapByteContainer(private val buffer: IByteBuffer) : IImmutableHeapByteContainer, Closeable {

    override fun close() {

    }

    override fun get(offset: Long, len: Int, ctx: EncodeContext) {
        when {
            len <= 252 -> {
                val byteArray = ctx.getByteArray()
                buffer.getByteArray(offset, byteArray, 0, len)
                // The reused 252-byte buffer always holds these bytes, so ctx.len marks how many
                // are valid.
                ctx.len = len
            }
            // Value chained over 252-byte blocks: the first block starts with the real length,
            // and each block's link to the next sits in the 4 bytes before it
            len == 255 -> {
                val realLength = buffer.getInt(offset)
                val byteArray = ctx.getByteArray(realLength)
                ctx.len = realLength
                // The count includes the 4-byte length prefix. For example, realLength 600 gives
                // 603/252+1 = 3 blocks: 248 bytes from the first block, 252 from the middle one,
                // and 100 from the last.
                val blockCount = (realLength + 4 - 1) / 252 + 1
                var valueOffset = 0
                buffer.getByteArray(offset + 4, byteArray, valueOffset, 248)
                valueOffset += 248
                // The first block's link sits in the 4 bytes just before offset, which is the same
                // place HeapByteMetadata writes free-list links.
                var nextBlockOffset = buffer.getInt(offset - 4).toLongNoNegative()
                for (i in 1..blockCount - 2) {
                    buffer.getByteArray(nextBlockOffset, byteArray, valueOffset, 252)
                    valueOffset += 252
                    nextBlockOffset = buffer.getInt(nextBlockOffset - 4).toLongNoNegative()
                }
                // The last block supplies only the bytes still missing, so any unused tail of that
                // block is never read.
                buffer.getByteArray(
                    nextBlockOffset,
                    byteArray,
                    valueOffset,
                    realLength - valueOffset
                )
            }
            else -> {
                throw NotSupportedException("Not Support Measure Block Length = $len")
            }
        }
    }

}
