/*
 * Lays out file-head fields one after another. Each add returns a field at the current offset and
 * then moves the offset past it, so the order of calls fixes the byte layout.
 */
package kd.bos.olapServer2.memoryMappedFiles

class HeadFieldCollectionBuilder(val fileType: String, val fileTypeField: FileHeadField, startOffset: Long) {
    private var _nextOffset: Long

    init {
        _nextOffset = startOffset
    }

    val nextOffset: Long
        get() = _nextOffset

    fun add(size: Long): FileHeadField {
        val headItem = FileHeadField(_nextOffset, size)
        _nextOffset += size
        return headItem
    }

    fun addByte(): FileHeadField {
        return add(1L)
    }

    fun addShort(): FileHeadField {
        return add(2L)
    }

    fun addInt(): FileHeadField {
        return add(4L)
    }

    fun addLong(): FileHeadField {
        return add(8L)
    }

    companion object {
        fun build(fileType: String, fileHeadLength: Long = -1): HeadFieldCollectionBuilder {
            // The type field sits at offset 0 and takes two bytes per character, so a 5-character
            // type takes 10 bytes.
            val typeItem = FileHeadField(0, fileType.length.toLong() * 2)

            // With the default negative fileHeadLength, fields start right after the type field;
            // otherwise they start at fileHeadLength.
            return HeadFieldCollectionBuilder(fileType, typeItem , if (fileHeadLength < 0) typeItem.nextOffset else fileHeadLength)
        }
    }
}
