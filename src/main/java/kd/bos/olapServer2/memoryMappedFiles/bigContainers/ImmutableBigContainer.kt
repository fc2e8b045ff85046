/*
 * Presents per-file segment containers as one address space. ByteOffset wraps a global long, its
 * fileIndex picks the slot, and its offset is passed to that slot's container. merge combines two
 * such views slot by slot into a new one.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.ByteOffset
import kd.bos.olapServer2.common.FileIndex
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.tools.Res

class ImmutableBigContainer(private val containers: Array<IImmutableSegmentContainer?>)
    : IImmutableSegmentContainer {

    private fun getContainer(fileIndex: Int): IImmutableSegmentContainer {
        // An index outside the array and an empty slot both fail, but with different exceptions.
        if (fileIndex !in 0..containers.size - 1) {
            throw Res.getIndexOutOfBoundsException(Res.CommonException_2, fileIndex, containers.size)
        }
        return containers[fileIndex] ?: throw RuntimeException("could not access file at $fileIndex!")
    }

    override fun getBuffer(byteOffset: Long): IByteBuffer {
        val globalByteOffset = ByteOffset(byteOffset)
        return getContainer(globalByteOffset.fileIndex.intIndex).getBuffer(globalByteOffset.offset)
    }

    companion object {
        fun merge(
            immutableContainer1: ImmutableBigContainer,
            immutableContainer2: ImmutableBigContainer
        ): ImmutableBigContainer {
            val containers1 = immutableContainer1.containers
            val containers2 = immutableContainer2.containers
            // Example: merging [A, B] with [null, C, D] gives [A, C, D], since a filled slot in
            // the second input overrides the first.
            val size = containers1.size.coerceAtLeast(containers2.size)
            val immutableContainers = arrayOfNulls<IImmutableSegmentContainer>(size)
            containers1.copyInto(immutableContainers)
            containers2.forEachIndexed { i, c -> if (c != null) immutableContainers[i] = c }
            return ImmutableBigContainer(immutableContainers)
        }
    }
}
