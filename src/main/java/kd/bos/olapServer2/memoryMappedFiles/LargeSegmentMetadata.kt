/*
 * Exposes a start index and a valid-element count stored as two longs in a file-head buffer. The
 * nested collection reserves both 8-byte fields from the builder in declaration order. The
 * properties read and write those offsets directly, so nothing is cached and each get sees the
 * latest put.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class LargeSegmentMetadata(private val headBuffer: IByteBuffer, private val headItems: LargeSegmentHeadFieldCollection) :
    IValidListMetadata {

    class LargeSegmentHeadFieldCollection(builder: HeadFieldCollectionBuilder) :
        AbstractHeadFieldCollection(builder) {
        /**
         * Reserved first, so it sits 8 bytes before validCountField.
         */
        val startField: FileHeadField = builder.addLong()
        val validCountField: FileHeadField = builder.addLong()

        /**
         * Points to the last field this collection reserves.
         */
        override val lastField: FileHeadField
            get() = validCountField

    }

    override var start: Long
        get() = headBuffer.getLong(headItems.startField.offset)
        set(value) {
            headBuffer.putLong(headItems.startField.offset, value)
        }


    override var validCount: Long
        get() = headBuffer.getLong(headItems.validCountField.offset)
        set(value) {
            headBuffer.putLong(headItems.validCountField.offset, value)
        }

}
