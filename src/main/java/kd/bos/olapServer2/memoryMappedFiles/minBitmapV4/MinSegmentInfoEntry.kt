/*
 * Packs one segment's metadata into a 12-byte record: a 4-byte segment index followed by an 8-byte
 * word. That word holds frontEmptyCount in bits 56-63, validCount minus 1 in bits 48-55, and the
 * offset in the low 40 bits. The buffer overloads read and write that record, and the Long
 * overload decodes the word alone.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MinSegmentInfoEntry(
    var segmentIndex: Long,
    var frontEmptyCount: Int,
    var validCount: Int,
    var offset: Long) {

    /**
     * Same values as fillToEmpty writes.
     */
    constructor() : this(-1, 0, 0, -1)

    fun fillFrom(segmentIndex: Long, segmentInfo: Long) {
        this.segmentIndex = segmentIndex
        this.frontEmptyCount = segmentInfo.ushr(56).toInt()
        // validCount is stored minus one, so 1..256 fits one byte; e.g. a stored 255 reads back as
        // 256.
        this.validCount = segmentInfo.ushr(48).and(255)
                .toInt() + 1
        this.offset = segmentInfo.and(1099511627775L)
    }

    /*
     * 指定されたバッファにMinSegmentInfoをMinSegmentInfoEntryフォーマットで配置する
     */
    fun putToBuffer(target: IByteBuffer, position: Long) {
        target.putInt(position, this.segmentIndex.toIntNoNegative())
        val segmentInfo = this.offset.or(this.frontEmptyCount.toLong().shl(56))
            .or((this.validCount - 1).toLong().shl(48))
        target.putLong(position + 4, segmentInfo)
    }

    /*
     * 指定されたバッファからMinSegmentInfoをMinSegmentInfoEntryフォーマットで読み込む
     */
    fun fillFrom(source: IByteBuffer, position: Long) {
        fillFrom(source.getInt(position).toLong(), source.getLong(position + 4))
    }

    fun fillToEmpty() {
        segmentIndex = -1
        frontEmptyCount = 0
        validCount = 0
        offset = -1
    }
}
