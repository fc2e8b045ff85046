/*
 * Manages a byte heap's file header, which holds the total byteSize and eight-byte free-list heads
 * indexed by block length minus 7. A freed block is pushed onto its list by writing the previous
 * head as an int into the 4 bytes before endOffset. With directGC the header head changes at once.
 * Otherwise, frees collect in memory (toBeGCedHeadNodes and firstToBeGCNodes), and gc() splices
 * each pending chain in front of the list stored in the header.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.memoryMappedFiles.AbstractHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class HeapByteMetadata(
    headBuffer: IByteBuffer,
    headItems: HeapByteHeadFieldCollection,
    private val directGC: Boolean
) :
    AbstractMetadata<HeapByteMetadata.HeapByteHeadFieldCollection>(
        headBuffer,
        headItems
    ) {
    val headSize: Long
    // Free-list heads for block lengths 7..252, one slot per length
    private val toBeGCedHeadNodes = LongArray(253) { i ->
        headBuffer.getLong(headItems.GCedNodeField.offset + i * 8)
    }
    /**
     * Per slot, this holds the endOffset of the first block queued since the last gc; 0 means
     * nothing is pending. That block's link is the tail that gc and setGCedHeadNode rewrite.
     */
    private val firstToBeGCNodes = LongArray(253)

    class HeapByteHeadFieldCollection(builder: HeadFieldCollectionBuilder) :
        AbstractHeadFieldCollection(builder) {
        val byteSizeField = builder.addLong()
        val GCedNodeField = builder.add(253 * 8)

        override val lastField: FileHeadField get() {
            return GCedNodeField
        }

    }

    init {
        headSize = headBuffer.capacity
    }

    fun addToBeGC(contentBuffer: IByteBuffer, length: Int, offset: Long){
        // Offset 0 is rejected because 0 marks "nothing pending" in firstToBeGCNodes.
        require(length in 7..252 && offset > 0)
        addToBeGCCore(contentBuffer, length, offset, offset)
    }
    /**
     * For a 252-length run, the head points at startOffset and the link goes just before
     * endOffset.
     */
    fun addToBeGC(contentBuffer: IByteBuffer, length: Int, startOffset:Long, endOffset:Long){
        require(length == 252)
        addToBeGCCore(contentBuffer, length, startOffset, endOffset)
    }
    private fun addToBeGCCore(contentBuffer: IByteBuffer, length: Int, startOffset:Long, endOffset:Long){
        // The slot is the length minus 7; for example, length 252 maps to slot 245.
        val index = length - 7
        if (directGC) {
            // The new block links to the current header head, then becomes the head itself.
            contentBuffer.putInt(endOffset  - 4, headBuffer.getLong(headItems.GCedNodeField.offset + index*8).toInt())
            headBuffer.putLong(headItems.GCedNodeField.offset + index*8, startOffset)
        } else {
            contentBuffer.putInt(endOffset - 4, toBeGCedHeadNodes[index].toInt())
            toBeGCedHeadNodes[index] = startOffset
            // Only the first block queued per slot is remembered, because its link is the one that
            // must later point at the header list.
            if (firstToBeGCNodes[index] == 0L) {
                firstToBeGCNodes[index] = endOffset
            }
        }
    }

    fun getGCedHeadNode(length:Int) : Long{
        require(length in 7..252)
        return headBuffer.getLong(headItems.GCedNodeField.offset + ( length - 7)*8)
    }
    fun setGCedHeadNode(contentBuffer: IByteBuffer, length:Int, offset: Long) {
        require(length in 7..252 && offset >= 0)
        val index = length - 7
        headBuffer.putLong(headItems.GCedNodeField.offset + (length - 7)*8, offset)
        // While a chain is pending, its tail link follows the new header head, so both lists stay
        // joined after the header changes.
        if (firstToBeGCNodes[index] != 0L) {
            contentBuffer.putInt(firstToBeGCNodes[index]  - 4, offset.toInt())
        }
    }

    /**
     * Pending chains are spliced in: each tail is linked to the header head, and the header head
     * then becomes the chain's newest block.
     */
    fun gc(contentBuffer: IByteBuffer) {
        if (directGC) return
        for(i in 7..252){
            val index = i - 7
            if (firstToBeGCNodes[index] != 0L) {
                contentBuffer.putInt(firstToBeGCNodes[index] - 4, getGCedHeadNode(i).toInt())
                // The slot is cleared before setGCedHeadNode, so that call does not rewrite the
                // tail a second time with the chain's own head, which would close a loop.
                firstToBeGCNodes[index] = 0L
                setGCedHeadNode(contentBuffer, i, toBeGCedHeadNodes[index])
            }
        }
    }


    /**
     * Read and written straight through the header buffer, with no copy kept in memory.
     */
    public var byteSize : Long
        get() {
            return headBuffer.getLong(headItems.byteSizeField.offset)
        }
        set(value) {
            headBuffer.putLong(headItems.byteSizeField.offset, value)
        }


}
