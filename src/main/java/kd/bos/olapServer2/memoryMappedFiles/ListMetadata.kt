/*
 * Keeps a list's element count as a long in a file-head buffer. The nested collection reserves the
 * count field from the builder, and both the collection and the metadata are open for subclasses
 * to add more fields.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

open class ListMetadata<T : ListMetadata.ListHeadFieldCollection>(headBuffer: IByteBuffer, headItems: T): AbstractMetadata<T>(headBuffer, headItems), IListMetadata {
    open class ListHeadFieldCollection(builder: HeadFieldCollectionBuilder): AbstractHeadFieldCollection(builder) {
        val countField = builder.addLong()

        override val lastField: FileHeadField
            get() = countField
    }

    /**
     * Reads and writes go straight to headBuffer at the reserved offset, with no cached copy.
     */
    override var count: Long
        get() = headBuffer.getLong(headItems.countField.offset)
        set(value) {
            headBuffer.putLong(headItems.countField.offset, value)
        }
}
