/*
 * Lays out and accesses a fixed header in a byte buffer that holds a version pair, a free-list
 * head and three id counters for a list of entries. The companion builds one shared field
 * collection when the class loads, and every instance uses it unless another collection is passed
 * in. Each property reads or writes its value directly at its field's offset in headBuffer, so
 * changes land in the buffer with no local copy. initFile must run on a new header to set the
 * starting values before the counters are read.
 */
package kd.bos.olapServer2.memoryMappedFiles.xObjects

import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class XObjectEntryMetadata(headBuffer: IByteBuffer, headItems: XObjectEntityHeadFiledCollection = xObjectEntityHeadItems) : ListMetadata<XObjectEntryMetadata.XObjectEntityHeadFiledCollection>(headBuffer, headItems) {
        companion object {
                val xObjectEntityHeadItems: XObjectEntityHeadFiledCollection

                init {
                        val builder = HeadFieldCollectionBuilder.build("Kingdee Shrek OLAP Metadata XObjectEntry")
                        xObjectEntityHeadItems = XObjectEntityHeadFiledCollection(builder)
                }
        }

        /**
         * Kotlin runs these initializers top to bottom, so the builder receives the fields in this
         * order, after any fields added by the parent collection's constructor.
         */
        class XObjectEntityHeadFiledCollection(builder: HeadFieldCollectionBuilder) : ListMetadata.ListHeadFieldCollection(builder) {
                val majorVersionField = builder.addShort()
                val minorVersionField = builder.addShort()
                val freeListHeadField = builder.addLong()
                val lastSpecialIdField = builder.addInt()
                val lastObjectIdField = builder.addInt()
                val lastCustomFieldIdField = builder.addInt()

                /**
                 * After the parent's setup, writes -1 to the free-list head, -3 to the special id
                 * and 10001 to the custom field id; the version and lastObjectId keep whatever the
                 * parent setup left.
                 */
                override fun initFile(fileHeadBuffer: IByteBuffer) {
                        super.initFile(fileHeadBuffer)
                        fileHeadBuffer.putLong(freeListHeadField.offset, -1L)
                        fileHeadBuffer.putInt(lastSpecialIdField.offset, -3)
                        fileHeadBuffer.putInt(lastCustomFieldIdField.offset, 10001)
                }

                override val lastField: FileHeadField
                        get() = lastCustomFieldIdField
        }

        var metadataVersion: Version
                get() {
                        val majorVersion = headBuffer.getShort(headItems.majorVersionField.offset)
                        val minorVersion = headBuffer.getShort(headItems.minorVersionField.offset)
                        return Version(majorVersion.toIntNoNegative(), minorVersion.toIntNoNegative())
                }
                set(value) {
                        val majorVersion = value.majorVersion
                        val minorVersion = value.minorVersion
                        // Values of 65534 or more fail require with IllegalArgumentException.
                        // Values from 32768 to 65533 pass, and toShort stores them as negative
                        // shorts, so 40000 becomes -25536.
                        require(majorVersion < 65534)
                        require(minorVersion < 65534)
                        headBuffer.putShort(headItems.majorVersionField.offset, majorVersion.toShort())
                        headBuffer.putShort(headItems.minorVersionField.offset, minorVersion.toShort())
                }


        var freeListHead: Long
                get() = headBuffer.getLong(headItems.freeListHeadField.offset)
                set(value) = headBuffer.putLong(headItems.freeListHeadField.offset, value)

        var lastSpecialId: Int
                get() = headBuffer.getInt(headItems.lastSpecialIdField.offset)
                set(value) = headBuffer.putInt(headItems.lastSpecialIdField.offset, value)

        var lastObjectId: Int
                get() = headBuffer.getInt(headItems.lastObjectIdField.offset)
                set(value) = headBuffer.putInt(headItems.lastObjectIdField.offset, value)

        var lastCustomFieldId: Int
                get() = headBuffer.getInt(headItems.lastCustomFieldIdField.offset)
                set(value) = headBuffer.putInt(headItems.lastCustomFieldIdField.offset, value)
}
