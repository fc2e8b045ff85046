/*
 * Supplies the header metadata for the append-only unfixed-segment container. It adds a single int
 * field to the header layout and exposes it as size, the end of the used content bytes. headSize
 * is the head buffer's capacity, which callers pass to the resize strategy. The companion provides
 * two field collections, for index files and for main data files, which differ only in the header
 * string given to the builder.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.AbstractHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class UnFixedMetadata(headBuffer: IByteBuffer, headItems: UnFixedHeadFieldCollection, segmentMaxByteSize: Int) : AbstractMetadata<UnFixedMetadata.UnFixedHeadFieldCollection>(headBuffer, headItems) {
    val segmentMaxByteSize: Int = segmentMaxByteSize
    val headSize: Long = headBuffer.capacity

    class UnFixedHeadFieldCollection(builder: HeadFieldCollectionBuilder) : AbstractHeadFieldCollection(builder) {
        

        /**
         * This is the only field this collection adds, so it is also returned as lastField.
         */
        val sizeField: FileHeadField = builder.addInt()
        override val lastField: FileHeadField get() {
            return sizeField
        }
    }


    var size: Long
        get() {
            // The value is stored as a 32-bit int and read back as a non-negative Long.
            return headBuffer.getInt(headItems.sizeField.offset).toLongNoNegative()
        }
        set(value) {
            // The mask check rejects negative values and anything above 0xFFFFFFFF before the
            // value is narrowed to an int.
            require(value and 0xFFFFFFFFL == value)
            headBuffer.putInt(headItems.sizeField.offset, value.toInt())
        }


    companion object {
        val indexUnFixedHeadItems:UnFixedHeadFieldCollection = UnFixedHeadFieldCollection(
            HeadFieldCollectionBuilder.build("Examplesoft Shrek OLAP Index UnFixed")
        )
        
        val mainDataUnFixedHeadItems:UnFixedHeadFieldCollection = UnFixedHeadFieldCollection(
            HeadFieldCollectionBuilder.build("Examplesoft Shrek OLAP MainData UnFixed")
        )
    }
}
