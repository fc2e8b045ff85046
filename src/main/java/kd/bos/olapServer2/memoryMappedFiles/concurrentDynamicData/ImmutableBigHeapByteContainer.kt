/*
 * Routes reads across a multi-file heap. ByteOffset splits a global offset into a file index and
 * an in-file offset, and the matching per-file snapshot does the read.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.common.ByteOffset

class ImmutableBigHeapByteContainer(private val containers: Array<IImmutableHeapByteContainer?>): IImmutableHeapByteContainer {

    private fun getContainer(fileIndex: Int): IImmutableHeapByteContainer {
        // An index outside the array fails require; a file that was absent when the snapshot was
        // taken throws a RuntimeException.
        require(fileIndex in 0..containers.size - 1)
        var container = this.containers[fileIndex];
        if (container == null) {
            throw RuntimeException("could not access file at $fileIndex!");
        }
        return container;
    }

    override fun get(offset: Long, len: Int, ctx: EncodeContext) {
        val globalByteOffset = ByteOffset(offset)
        val intIndex = globalByteOffset.fileIndex.intIndex
        val container = getContainer(intIndex)
        container.get(globalByteOffset.offset, len,ctx)
    }
}
