/*
 * Packs a file number into an unsigned short; create throws IllegalArgumentException for values
 * outside 0 to 65535.
 */
package kd.bos.olapServer2.common

@JvmInline
value class FileIndex private constructor(private val data: UShort) {
    val intIndex: Int get() = data.toInt()

    companion object{
        @JvmStatic
        fun create(fileIndex: Int): FileIndex{
            require(fileIndex in 0..UShort.MAX_VALUE.toInt())
            return FileIndex(fileIndex.toUShort())
        }
    }
}
