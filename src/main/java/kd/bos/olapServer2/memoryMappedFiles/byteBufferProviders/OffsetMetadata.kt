/*
 * Keeps a single long "offset" value inside a header buffer at a fixed field position. Reads and
 * writes go straight to headBuffer each time, so the value is not cached in this object. The
 * position comes either from OffsetHeadFieldCollection, which reserves a long slot with a
 * HeadFieldCollectionBuilder, or from a raw index.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder

class OffsetMetadata :IOffsetMetadata {
    private val headBuffer: IByteBuffer
    private val offsetFieldIdx:Long

    constructor(headBuffer:IByteBuffer, headItems:OffsetHeadFieldCollection){
        this.headBuffer = headBuffer
        // The slot position is fixed when the field is added to the builder.
        this.offsetFieldIdx = headItems.byteOffsetField.offset
    }
    constructor(headBuffer:IByteBuffer, offsetFieldIdx:Long){
        this.headBuffer = headBuffer
        this.offsetFieldIdx = offsetFieldIdx
    }
    override var offset:Long
        get() = headBuffer.getLong(offsetFieldIdx)
        set(value) {
            headBuffer.putLong(offsetFieldIdx, value)
        }

    class OffsetHeadFieldCollection(builder:HeadFieldCollectionBuilder){
        public val byteOffsetField: FileHeadField

        init{
            // Adding the field during construction reserves its header slot, so the order of
            // building sets where it lives.
            byteOffsetField = builder.addLong()
        }
            fun initFile( fileHeadBuffer: IByteBuffer) {
                // A fresh header starts with -1 stored in the offset slot, before any offset has
                // been set.
                fileHeadBuffer.putLong(byteOffsetField.offset, -1  )
            }
    }
}
