/*
 * Gives typed access to the head area of a cube's main file. The row count and split count are
 * Longs read and written directly in the head buffer, at offsets taken from
 * CubeMainHeadFieldCollection. The companion builds one shared CubeControlFieldCollection. It
 * constructs the main fields and the array, list, offset and large-segment field collections in a
 * fixed order on a single HeadFieldCollectionBuilder. initFile and checkFile pass the head buffer
 * on to these collections, and each collection's lastField names its final field.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.AbstractHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer2.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.LargeSegmentMetadata
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.OffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.CubeMainMetadata.CubeMainHeadFieldCollection

class CubeMainMetadata(headBuffer: IByteBuffer, headItems: CubeMainHeadFieldCollection)
    : AbstractMetadata<CubeMainHeadFieldCollection>(headBuffer, headItems), ICubeMainMetadata {

    /**
     * No caching: each get reads the head buffer and each set writes it.
     */
    override var splitCount
        get() = headBuffer.getLong(headItems.splitCountField.offset)
    set(value) {
        headBuffer.putLong(headItems.splitCountField.offset, value)
    }

    override var rowCount
        get() = headBuffer.getLong(headItems.rowCountField.offset)
    set(value) {
        headBuffer.putLong(headItems.rowCountField.offset, value)
    }

    /**
     * Reads the current row and split counts from the head buffer and passes them to
     * ImmutableCubeMainMetadata.
     */
    fun createSnapshot() = ImmutableCubeMainMetadata(rowCount, splitCount)

    class ImmutableCubeMainMetadata constructor(
        rowCount: Long, splitCount: Long)

    class CubeMainHeadFieldCollection(headFieldCollectionBuilder: HeadFieldCollectionBuilder)
        : AbstractHeadFieldCollection(headFieldCollectionBuilder) {
        // The fields are added to the builder in this order, row count first and split count
        // second, so splitCountField is the last one.
        val rowCountField = headFieldCollectionBuilder.addLong()
        val splitCountField = headFieldCollectionBuilder.addLong()

        override val lastField: FileHeadField get() = splitCountField
    }

    companion object{

        /**
         * Created once when the companion is initialized and shared by every user. Its builder is
         * seeded with a fixed identifying string.
         */
        val cubeControlItems = CubeControlFieldCollection(HeadFieldCollectionBuilder.build("Kingdee Shrek OLAP Control"))

        class CubeControlFieldCollection(headFieldCollectionBuilder: HeadFieldCollectionBuilder)
            : AbstractHeadFieldCollection(headFieldCollectionBuilder) {

            // Every collection receives the same builder, in declaration order.
            val mainFields = CubeMainHeadFieldCollection(headFieldCollectionBuilder)
            val metadataBucketFields = ArrayMetadata.ArrayHeadFieldCollection(headFieldCollectionBuilder)
            val metadataEntryFields = ListMetadata.ListHeadFieldCollection(headFieldCollectionBuilder)
            val metadataBucketByteOffsetField = OffsetMetadata.OffsetHeadFieldCollection(headFieldCollectionBuilder)
            val metadataEntryByteOffsetField = OffsetMetadata.OffsetHeadFieldCollection(headFieldCollectionBuilder)
            val unzipSegmentIndexesListMetadataField = LargeSegmentMetadata.LargeSegmentHeadFieldCollection(headFieldCollectionBuilder)
            val dataBucketFields = ArrayMetadata.ArrayHeadFieldCollection(headFieldCollectionBuilder)
            val dataEntryFields = ListMetadata.ListHeadFieldCollection(headFieldCollectionBuilder)

            // Initializes every sub-collection in declaration order.
            override fun initFile(fileHeadBuffer: IByteBuffer) {
                mainFields.initFile(fileHeadBuffer)
                metadataBucketFields.initFile(fileHeadBuffer)
                metadataEntryFields.initFile(fileHeadBuffer)
                metadataBucketByteOffsetField.initFile(fileHeadBuffer)
                metadataEntryByteOffsetField.initFile(fileHeadBuffer)
                unzipSegmentIndexesListMetadataField.initFile(fileHeadBuffer)
                dataBucketFields.initFile(fileHeadBuffer)
                dataEntryFields.initFile(fileHeadBuffer)
            }

            // Checks the main fields, the metadata bucket and entry fields, the segment-index
            // fields and the data fields, in that order.
            override fun checkFile(fileHeadBuffer: IByteBuffer) {
                mainFields.checkFile(fileHeadBuffer)
                metadataBucketFields.checkFile(fileHeadBuffer)
                metadataEntryFields.checkFile(fileHeadBuffer)
                unzipSegmentIndexesListMetadataField.checkFile(fileHeadBuffer)
                dataBucketFields.checkFile(fileHeadBuffer)
                dataEntryFields.checkFile(fileHeadBuffer)
            }

            // The control head ends with the last field of the data entry collection.
            override val lastField: FileHeadField get() = dataEntryFields.lastField
        }
    }
}
