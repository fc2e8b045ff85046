package kd.bos.olapServer2.common

// Packs a file index (upper 32 bits) and a byte offset within that file (lower 32 bits).
@JvmInline
value class ByteOffset(private val data: Long) {

    companion object {
        private const val offsetMark : Long = 0xFFFFFFFFL;

        @JvmStatic
        fun create(fileIndex: FileIndex, offset: Long): Long {
            // Offset must fit the low 32 bits, e.g. fileIndex 2 and offset 16 give 0x200000010.
            require(0L <= offset && offset <= offsetMark)
            return (fileIndex.intIndex.toLong() shl 32) or offset;
        }
    }

    val fileIndex: FileIndex
        get() = FileIndex.create((data ushr 32).toInt());

    val offset: Long
        get() = data and offsetMark;

}
