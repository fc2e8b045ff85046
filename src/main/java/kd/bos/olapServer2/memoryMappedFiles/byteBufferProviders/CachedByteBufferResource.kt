/*
 * Backs one resource with a single pooled item, fetched lazily on the first open or content
 * mapping and kept for the resource's life. open takes the head size from the head fields, then
 * maps and initialises the head; the content buffer is mapped right after the head and remapped
 * only when a larger size is requested.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.IHeadFieldCollection

class CachedByteBufferResource(private val getOrCreateProxy: (Long) -> ResourceCacheItem) :
    IByteBufferResource {
    private var _source: ResourceCacheItem? = null
    private var _isClosed = false
    private var _headSize: Long = -1
    private var _contentBuffer: IByteBuffer? = null
    override fun open(headFields: IHeadFieldCollection): IByteBuffer {
        val headSize = headFields.nextOffset
        val source = getSource(headSize)
        val buffer = source.mapFileHeadBuffer(headSize)
        headFields.initFile(buffer)
        return buffer
    }

    override fun isReadOnly(): Boolean {
        return false
    }

    private val headSize: Long
        get() {
            // Until open or a first mapping has fixed the head size, asking for content throws.
            if (_headSize < 0) {
                throw NotSupportedException()
            }

            return _headSize
        }

    override val length: Long
        get() = if (_source != null) _source!!.validFileLength else 0

    override val contentBuffer: IByteBuffer
        get() = this.mapContentBuffer(0)

    private fun mapContentBuffer(minSize: Long): IByteBuffer {
        val oldBuffer = _contentBuffer
        // Example: a cached 1024-byte buffer serves resize(512) and contentBuffer (minimum 0)
        // unchanged, while resize(4096) maps a new one.
        if (oldBuffer != null && oldBuffer.capacity >= minSize) {
            return oldBuffer
        }

        val position = headSize
        val newBuffer = getSource(headSize).mapContentBuffer(position, minSize)

        _contentBuffer = newBuffer
        return newBuffer
    }

    override fun resize(minSize: Long): IByteBuffer {
        return mapContentBuffer(minSize)
    }

    override fun force() {
        if (_source != null) {
            _source!!.force()
        }
    }

    override fun toString(): String {
        return "CachedByteBufferResource : " + _source
    }

    private fun getSource(headSize: Long): ResourceCacheItem {
        require(!_isClosed)
        // Later calls keep the first item even when given a different head size.
        if (_source != null)
            return _source!!
        val created = getOrCreateProxy(headSize)
        _headSize = headSize
        _source = created
        return created
    }
}
