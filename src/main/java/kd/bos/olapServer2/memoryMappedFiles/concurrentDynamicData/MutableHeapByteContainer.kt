/*
 * Keeps byte values in a growable buffer from res and hands back the content offset as each
 * value's handle, or a negative number when the buffer cannot grow. Every slot is preceded by a
 * 4-byte int link: values up to 252 bytes take one slot of their exact length, and longer ones
 * take a chain of 256-byte blocks. Removed slots go onto free lists in metadata keyed by length,
 * with every chain filed under 252. add consults those lists before appending through resize, the
 * only place byteSize grows or the buffer is replaced.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.DefaultResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.SnapshotCreator

/**
 * 堆式字节容器：不超过 252 字节的值占用单个槽位，更长的值存放在以 256 字节为单位、前 4 字节为下一块指针的链式块中；被删除的空间通过 GC 链表复用
 */
class MutableHeapByteContainer(
    private val metadata: HeapByteMetadata,
    private val res: IDynamicByteBufferResource
) : IMutableHeapByteContainer {

    companion object {
        /**
         * Content bytes per chained block, which is 256 minus the 4-byte link. It is also the
         * cut-off between single-slot and chained values and the free-list key for all chains.
         */
        const val BLOCK_CONTENT_MAX_SIZE = 252
    }

    //region buffer
    private var _buffer: IByteBuffer = res.contentBuffer
    //endregion

    //region _snapshotCreator
    private val _snapshotCreator = SnapshotCreator { createImmutableContainer() }

    override val updated: EventHandlerList<Any, EventArgs> get() {
        return _snapshotCreator.updated
    }

    private fun createImmutableContainer(): ImmutableHeapByteContainer {
        val immutableBuffer = _buffer.sliceAll()
        return ImmutableHeapByteContainer(immutableBuffer)
    }

    override val immutableObject: ImmutableHeapByteContainer
        get() = _snapshotCreator.immutableObject
    //endregion

    override fun add(newValue: ByteArray, newLength: Int): Long {
        require(newLength > 6)
        return if (newLength <= BLOCK_CONTENT_MAX_SIZE) allotAndPutFew(newValue, newLength)
        else allotAndPutMany(newValue, newLength)
    }

    /**
     * In the first block the content starts with the total length, leaving 248 value bytes, while
     * later blocks hold 252 each. Blocks from the free chain are reused before any new space is
     * appended.
     */
    private fun allotAndPutMany(value: ByteArray, length: Int): Long {
        // This is the smallest n with 248 + 252*(n-1) >= length. For example, length 500 gives
        // 503/252+1 = 2 blocks (248+252 = 500), and length 501 gives 3. Since length exceeds 252,
        // n is at least 2, so the first and last blocks always differ.
        val blockCount = (length + 4 - 1) / BLOCK_CONTENT_MAX_SIZE + 1
        val releasedHeadOffset = metadata.getGCedHeadNode(BLOCK_CONTENT_MAX_SIZE)
        return if (releasedHeadOffset == 0L) {
            val offset = resize(blockCount * 256)
            if (offset < 0L) return offset
            var valueOffset = 0
            val firstBlockOffset = offset + 4
            //region 第一个块，带第一段长度值
            _buffer.putInt(firstBlockOffset - 4, (firstBlockOffset + 256L).toInt())
            _buffer.putInt(firstBlockOffset, length)
            _buffer.putByteArray(firstBlockOffset + 4, value, valueOffset, 248)
            valueOffset += 248
            //endregion
            //region 中间块
            for (i in 1 until blockCount - 1) {
                val blockOffset = firstBlockOffset + i * 256L
                _buffer.putInt(blockOffset - 4, (blockOffset + 256L).toInt())
                _buffer.putByteArray(blockOffset, value, valueOffset, BLOCK_CONTENT_MAX_SIZE)
                valueOffset += BLOCK_CONTENT_MAX_SIZE
            }
            //endregion
            //region 最后一个块
            val lastBlockOffset = firstBlockOffset + (blockCount - 1) * 256L
            _buffer.putByteArray(lastBlockOffset, value, valueOffset, length - valueOffset)
            //endregion
            firstBlockOffset
        } else {
            var currentBlockOffset = releasedHeadOffset
            var valueOffset = 0
            //region 第一个块；前 4 字节里是实际 value 的长度
            _buffer.putInt(currentBlockOffset, length)
            _buffer.putByteArray(currentBlockOffset + 4, value, valueOffset, 248)
            valueOffset += 248
            //endregion
            //region 中间块与最后一个块
            var releasedCount = 1
            // Walks the free chain through the links; a zero link means the chain ran out before
            // blockCount blocks were filled.
            while (releasedCount < blockCount) {
                val nextBlockOffset = _buffer.getInt(currentBlockOffset - 4).toLongNoNegative()
                if (nextBlockOffset == 0L) break
                currentBlockOffset = nextBlockOffset
                //region 最后一个块
                if (++releasedCount == blockCount) {
                    _buffer.putByteArray(currentBlockOffset, value, valueOffset, length - valueOffset)
                }
                //region 中间块
                else {
                    _buffer.putByteArray(currentBlockOffset, value, valueOffset, BLOCK_CONTENT_MAX_SIZE)
                    valueOffset += BLOCK_CONTENT_MAX_SIZE
                }
                //endregion
                //endregion
            }
            //endregion
            //region 不足则扩容
            if (releasedCount < blockCount) {
                // The free list was used up, so its head is reset to 0 and the last reused block
                // is linked to the appended blocks. Example: 4 blocks needed and 2 reused, so one
                // middle and one last block are appended.
                val offset = resize((blockCount - releasedCount) * 256)
                if (offset < 0L) return offset
                val firstResizeBlockOffset = offset + 4
                //region 清除头指针
                metadata.setGCedHeadNode(_buffer, BLOCK_CONTENT_MAX_SIZE, 0L)
                //endregion
                //region 最后一个被GC的 intOffset 构造起来
                _buffer.putInt(currentBlockOffset - 4, firstResizeBlockOffset.toInt())
                //endregion
                //region 续写块
                for (i in 0 until blockCount - releasedCount - 1) {
                    val blockOffset = firstResizeBlockOffset + i * 256L
                    _buffer.putInt(blockOffset - 4, (blockOffset + 256L).toInt())
                    _buffer.putByteArray(blockOffset, value, valueOffset, BLOCK_CONTENT_MAX_SIZE)
                    valueOffset += BLOCK_CONTENT_MAX_SIZE
                }
                //endregion
                //region 续写最后一个块
                val lastBlockOffset = firstResizeBlockOffset + (blockCount - releasedCount - 1) * 256L
                _buffer.putByteArray(lastBlockOffset, value, valueOffset, length - valueOffset)
                //endregion
            }
            //endregion
            //region 否则变更头指针
            else {
                //region 变更头指针
                val nextBlockOffset = _buffer.getInt(currentBlockOffset - 4).toLongNoNegative()
                // Enough blocks were reused, so the rest of the free chain after the last used
                // block becomes the new head. That block's link is then cut to 0 to end this
                // value's chain.
                metadata.setGCedHeadNode(_buffer, BLOCK_CONTENT_MAX_SIZE, nextBlockOffset)
                //endregion
                //region 最后一个被GC的 intOffset 断开
                _buffer.putInt(currentBlockOffset - 4, 0)
                //endregion
            }
            //endregion
            releasedHeadOffset
        }
    }

    /**
     * Free lists for short values are keyed by exact length, and popping the head moves it to the
     * link stored 4 bytes before the released content. A fresh slot takes length+4 bytes, and the
     * returned offset skips the link.
     */
    private fun allotAndPutFew(value: ByteArray, length: Int): Long {
        //region 分配
        //region 分配已经被 GC 的
        val releasedOffset = metadata.getGCedHeadNode(length)
        val contentOffset: Long
        if (releasedOffset != 0L) {
            metadata.setGCedHeadNode(_buffer, length, _buffer.getInt(releasedOffset - 4).toLongNoNegative())
            contentOffset = releasedOffset
        }
        //endregion
        //region 分配新的
        else {
            val blockOffset = resize(length + 4)
            if (blockOffset < 0L) return blockOffset
            contentOffset = blockOffset + 4
        }
        //endregion
        //endregion
        //region 写入值
        _buffer.putByteArray(contentOffset, value, 0, length)

        //endregion
        return contentOffset
    }

    /**
     * Reserves addLength bytes at the end and returns their start, which is the old byteSize. It
     * returns -1 without touching byteSize when the resize strategy gives a negative capacity.
     */
    private fun resize(addLength: Int): Long {
        val oldSize = metadata.byteSize
        val newSize = oldSize + addLength

        //region 必要时扩容
        if (newSize > _buffer.capacity) {
            val nextCapacity = DefaultResizeStrategy.getNextCapacity(metadata.headSize, newSize)
            if (nextCapacity < 0L) return -1L
            // The snapshot factory reads _buffer when it runs, so _buffer is replaced before
            // update() is called.
            _buffer = res.resize(nextCapacity)
            _snapshotCreator.update()
        }
        //endregion

        metadata.byteSize = newSize
        return oldSize
    }

    /**
     * For chains only length > 252 matters: the real length is read from the first block, and the
     * block count from allotAndPutMany is used to follow blockCount-1 links to the last block, so
     * first and last go to metadata together. For short values, length picks the free list and
     * must match the length given to add.
     */
    override fun remove(byteOffset: Long, length: Int) {
        //region 将其添加到 gc 链表头
        if (length > BLOCK_CONTENT_MAX_SIZE) {
            //region 获取最后一个块的块首地址
            //region 第一个块的实际长度值，是第一个块的前 4 个字节
            val realLength = _buffer.getInt(byteOffset)
            //endregion
            var currentBlockOffset = byteOffset
            val blockCount = (realLength + 4 - 1) / BLOCK_CONTENT_MAX_SIZE + 1
            for (i in 0 until blockCount - 1) {
                currentBlockOffset = _buffer.getInt(currentBlockOffset - 4).toLongNoNegative()
            }
            //endregion
            metadata.addToBeGC(_buffer, BLOCK_CONTENT_MAX_SIZE, byteOffset, currentBlockOffset)
        } else metadata.addToBeGC(_buffer, length, byteOffset)
        //endregion
    }

    override fun gc() {
        metadata.gc(_buffer)
    }
}
