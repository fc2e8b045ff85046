/*
 * Sealed read interface for segment decoders; switchSegment repoints one decoder instance at
 * another segment's buffer before get or batchGet.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

sealed class AbstractMinSegment {

    /**
     * 读取指定位置数据
     */
    abstract operator fun get(segmentRowIndex: Int): Int

    /**
     * 批量读取
     */
    abstract fun batchGet(startSegmentRowIndex: Int, endSegmentRowIndex: Int, result: IntArray, destPos: Int)

    abstract fun switchSegment(newBuffer: IByteBuffer)
}
