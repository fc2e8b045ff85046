/*
 * Exposes four long values stored in a file's head buffer as read-write properties: a count, plus
 * start positions for two-, three- and four-byte sections. Every getter and setter goes straight
 * to the buffer at the field's offset, with no caching. The nested collection adds these fields
 * after the base head fields and writes their starting values when a file is created. Two shared
 * collections differ only in their file-type string, so one layout serves both file types.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class DynamicIntMetadata constructor(
    headBuffer: IByteBuffer,
    headItems: DynamicIntHeadFieldCollection = DynamicIntHeadItems
) : AbstractMetadata<DynamicIntMetadata.DynamicIntHeadFieldCollection>(
    headBuffer,
    headItems
), IDynamicIntMetadata {
    class DynamicIntHeadFieldCollection(builder: HeadFieldCollectionBuilder) :
        AbstractHeadFieldCollection(builder) {
        val countField: FileHeadField
        val twoByteStartField: FileHeadField
        val threeByteStartField: FileHeadField
        val fourByteStartField: FileHeadField
        override fun initFile(fileHeadBuffer: IByteBuffer) {
            super.initFile(fileHeadBuffer)
            // A new file starts with a count of 0 and each start position set to -1.
            fileHeadBuffer.putLong(countField.offset, 0)
            fileHeadBuffer.putLong(twoByteStartField.offset, -1)
            fileHeadBuffer.putLong(threeByteStartField.offset, -1)
            fileHeadBuffer.putLong(fourByteStartField.offset, -1)
        }

        override val lastField: FileHeadField
            get() = fourByteStartField

        /**
         * The fields are added to the builder in this order. fourByteStartField, added last, is
         * what lastField reports.
         */
        init {
            countField = builder.addLong()
            twoByteStartField = builder.addLong()
            threeByteStartField = builder.addLong()
            fourByteStartField = builder.addLong()
        }
    }

    override var count: Long
        get() = headBuffer.getLong(headItems.countField.offset)
        set(value) {
            headBuffer.putLong(headItems.countField.offset, value)
        }
    override var twoByteStart: Long
        get() = headBuffer.getLong(headItems.twoByteStartField.offset)
        set(value) {
            headBuffer.putLong(headItems.twoByteStartField.offset, value)
        }
    override var threeByteStart: Long
        get() = headBuffer.getLong(headItems.threeByteStartField.offset)
        set(value) {
            headBuffer.putLong(headItems.threeByteStartField.offset, value)
        }
    override var fourByteStart: Long
        get() = headBuffer.getLong(headItems.fourByteStartField.offset)
        set(value) {
            headBuffer.putLong(headItems.fourByteStartField.offset, value)
        }

    /**
     * The constructor defaults to DynamicIntHeadItems. RunLengthHeadItems has the same layout, but
     * its file-type string differs.
     */
    companion object {
        val DynamicIntHeadItems =
            DynamicIntHeadFieldCollection(
                HeadFieldCollectionBuilder.build(
                    "Kingdee Shrek OLAP DynamicInt List"
                )
            )
        val RunLengthHeadItems = DynamicIntHeadFieldCollection(
            HeadFieldCollectionBuilder.build(
                "Kingdee Shrek OLAP RunLength"
            )
        )
    }
}
