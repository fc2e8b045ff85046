/*
 * Owns an 8192-byte page buffer and reads each header field at a fixed absolute offset, so reading
 * never moves the buffer's position.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

/**
 * pageHead： |--pageLSN(8)--|--版本(1)--|--保留(1)--|--时间(8)--|--CRC(2)--|--页面长度(2)--|
 * 其后为页面的有效数据
 */

abstract class RedoPage{
    companion object {
        /**
         * 页面大小
         */
        const val bufferSize: Int = 8192

        /**
         * 22 bytes: pageLSN at 0, version at 8, reserved at 9, time at 10, CRC at 18, length at
         * 20.
         */
        const val pageHeadSize = 8 + 1 + 1 + 8 + 2 + 2
    }

    val buffer: ByteBuffer = ByteBuffer.allocate(bufferSize)

    /**
     * The current position, that is the bytes written or consumed so far, not the stored len.
     */
    val size: Int
        get() = buffer.position()

    val pageLSN: Long
        get () = buffer.getLong(0)

    val version: Byte
        get () = buffer.get(8)

    val reversed: Byte
        get () = buffer.get(9)

    val timestamp: Long
        get () = buffer.getLong(10)

    val CRC: Short
        get () = buffer.getShort(18)

    val len: Short
        get () = buffer.getShort(20)
}
