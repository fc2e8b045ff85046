/*
 * Keeps a growable list of 12-byte segment-info records in a resizable byte buffer, with the count
 * taken from metadata at construction. add writes each record at the current count, resizing first
 * if the buffer is too small. get decodes a new entry from the record's position. The new count is
 * written back to metadata only in flush, so records added without a flush are not counted there.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableListSegmentInfo(private val metadata: IListMetadata, private val res: IDynamicByteBufferResource) : IMutableList<MinSegmentInfoEntry>, Flushable {

    // 注：処理中にmetadata.countがマルチスレッドで変更されることはないものとする
    private var _buffer: IByteBuffer
    private var _count: Long

    companion object {
        private const val entryBytes = 12
    }

    init {
        this._buffer = res.contentBuffer
        this._count = metadata.count
    }

    override fun get(index: Long): MinSegmentInfoEntry {
        val position = index * 12
        val result = MinSegmentInfoEntry()
        result.fillFrom(this._buffer, position)
        return result
    }

    override fun add(value:MinSegmentInfoEntry): Long {
        val index = this.count
        val minCapacity = (index + 1) * 12
        if (this._buffer.capacity < minCapacity) {
            // The buffer is replaced by what resize returns, so later reads and writes use the new
            // buffer.
            this._buffer = this.res.resize(getNextCapacity(minCapacity))
        }
        val position = index * 12
        value.putToBuffer(this._buffer, position)
        ++this._count
        return index
    }

    override val count: Long get() {
        return this._count
    }

    override fun flush() {
        this.metadata.count = this._count
    }

    private fun getNextCapacity(minCapacity:Long): Long {
        // Below 16384 bytes the buffer grows to exactly fit; from there on it adds 16380 bytes of
        // headroom, e.g. 16392 needed gives 32772.
        return if (minCapacity < 16384) minCapacity else minCapacity + 16384 - 4
    }
}
