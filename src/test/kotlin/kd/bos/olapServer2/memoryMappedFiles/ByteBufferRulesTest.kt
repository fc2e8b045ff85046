/*
 * Pins the rules of the IByteBuffer views in memoryMappedFiles. Big- and little-endian views of
 * one MappedMemory must read and write the same bytes as java.nio. Read-only views and their
 * slices must reject writes. Offsets outside a buffer, or any access after close, must throw
 * IndexOutOfBoundsException. A file resource must keep its content when resized and reopened and
 * must refuse a different head layout. BigListFileProvider must name its files measure.dat,
 * measure1.dat and so on and find them again, and Bits must pack longs in either byte order.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ReadOnlyBufferException
import java.nio.file.Path

import kd.bos.olapServer2.memoryMappedFiles.bigContainers.BigListFileProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.MappedMemory

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * IByteBuffer的规则：字节序、只读、越界、关闭后访问；资源的扩容与文件头校验；多文件的命名
 */
class ByteBufferRulesTest {
    @Test
    fun bigAndLittleEndianBuffersOverTheSameMemoryAgreeWithJavaNio() {
        val memory = MappedMemory()
        try {
            // Both views cover the same 16 bytes, so a write through one is seen by the other.
            val big = memory.map(0, 16, false, ByteOrder.BIG_ENDIAN)
            val little = memory.map(0, 16, false, ByteOrder.LITTLE_ENDIAN)
            big.putInt(0, 0x01020304)
            big.putLong(8, 0x0102030405060708L)
            val bytes = ByteArray(16)
            little.getByteArray(0, bytes)
            // java.nio builds the reference bytes for the same big-endian writes, and these must
            // match what the little-endian view reads raw.
            val expected = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN).putInt(0, 0x01020304).putLong(8, 0x0102030405060708L).array()
            assertArrayEquals(expected, bytes)
            // The little-endian view reads the same bytes reversed, so 0x01020304 appears as
            // 0x04030201.
            assertEquals(0x04030201, little.getInt(0))
            assertEquals(0x0807060504030201L, little.getLong(8))
            // The little-endian write stores the bytes 02 01, which the big-endian view reads as
            // 0x0201.
            little.putShort(4, 0x0102)
            assertEquals(0x0201.toShort(), big.getShort(4))
            // A read-only view mapped later sees the data already written.
            assertEquals(0x01020304, memory.map(0, 16, true, ByteOrder.BIG_ENDIAN).getInt(0))
            // The compare-and-set succeeds because offset 0 still holds 0x01020304. The volatile
            // read then sees 7.
            assertTrue(big.compareAndSet(0, 0x01020304, 7))
            assertEquals(7, big.getIntVolatile(0))
        } finally {
            memory.close()
        }
    }

    @Test
    fun readOnlyBuffersRejectWrites() {
        val memory = MappedMemory()
        try {
            // Maps 16 writable bytes before any read-only view is taken.
            memory.map(0, 16, false, ByteOrder.LITTLE_ENDIAN)
            for (order in arrayOf(ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN)) {
                val readOnly = memory.map(0, 16, true, order)
                assertThrows(ReadOnlyBufferException::class.java) { readOnly.putInt(0, 1) }
                // A slice of a read-only view is read-only as well.
                assertThrows(ReadOnlyBufferException::class.java) { readOnly.slice(8, 8).putLong(0, 1) }
                assertThrows(ReadOnlyBufferException::class.java) { readOnly.fill(0, 4, 1) }
            }
        } finally {
            memory.close()
        }
    }

    @Test
    fun accessOutsideTheBufferOrAfterCloseIsRefused() {
        val memory = MappedMemory()
        val buffer = memory.map(0, 16, false, ByteOrder.LITTLE_ENDIAN)
        // An int at 13 would need bytes 13 to 16, but the last valid index is 15.
        assertThrows(IndexOutOfBoundsException::class.java) { buffer.getInt(13) }
        assertThrows(IndexOutOfBoundsException::class.java) { buffer.putLong(-1, 0) }
        // A slice at 10 with length 8 would end at 18, past the 16 bytes.
        assertThrows(IndexOutOfBoundsException::class.java) { buffer.slice(10, 8) }
        // The slice shares memory with its parent, so slice offset 0 is buffer offset 8.
        val slice = buffer.slice(8, 8)
        slice.putLong(0, 99L)
        assertEquals(99L, buffer.getLong(8))
        // Slice offsets are relative and bounded by the slice's length of 8.
        assertThrows(IndexOutOfBoundsException::class.java) { slice.getByte(8) }
        assertThrows(IndexOutOfBoundsException::class.java) { EmptyByteBuffer.getByte(0) }
        memory.close()
        // Offset 8 was valid before close, but is refused once the memory is closed.
        assertThrows(IndexOutOfBoundsException::class.java) { buffer.getLong(8) }
    }

    @Test
    fun fileResourceGrowsKeepingItsContentAndChecksItsHead(@TempDir dir: Path) {
        // The head fields are built from a label. The reopen with a different label must fail.
        val headItems = ListMetadata.ListHeadFieldCollection(HeadFieldCollectionBuilder.build("Test Shrek OLAP Growth"))
        DefaultByteBufferProvider(dir.toString()).use { provider ->
            val res = provider.create("growth.dat", false)
            res.open(headItems)
            // Capacity may exceed the request. The long at 92 fills bytes 92 to 99, the last ones
            // of the 100 requested.
            val small = res.resize(100)
            assertTrue(small.capacity >= 100)
            small.putLong(92, 123456789L)
            // Growing to 1 MiB keeps the long written at 92.
            val large = res.resize(1L shl 20)
            assertTrue(large.capacity >= 1L shl 20)
            assertEquals(123456789L, large.getLong(92))
            large.putLong((1L shl 20) - 8, -5L)
            // The file holds the head fields before the content, so its length covers the head
            // plus the 1 MiB.
            assertTrue(res.length >= headItems.nextOffset + (1L shl 20))
        }
        // A new provider reopens the same file, so both values must come from disk.
        DefaultByteBufferProvider(dir.toString()).use { provider ->
            val res = provider.create("growth.dat", false)
            res.open(headItems)
            assertEquals(123456789L, res.contentBuffer.getLong(92))
            assertEquals(-5L, res.contentBuffer.getLong((1L shl 20) - 8))
            val otherItems = ListMetadata.ListHeadFieldCollection(HeadFieldCollectionBuilder.build("Test Shrek OLAP Other"))
            // Opening with head fields built from another label throws RuntimeException.
            assertThrows(RuntimeException::class.java) { provider.create("growth.dat", false).open(otherItems) }
        }
    }

    @Test
    fun bigListFilesAreNamedLikeTheBackupExpectsAndFoundAgain(@TempDir dir: Path) {
        val headItems = ListMetadata.ListHeadFieldCollection(HeadFieldCollectionBuilder.build("Test Shrek OLAP Files"))
        DefaultByteBufferProvider(dir.toString()).use { provider ->
            val files = BigListFileProvider.create(provider, "", "measure", "dat")
            assertEquals(0, files.files.size)
            for (i in 0 until 3) {
                // increment returns the next entry, with indexes 0, 1, 2. Each file is created and
                // opened so it exists on disk.
                val entry = files.increment()
                assertEquals(i, entry.fileIndex.intIndex)
                files.create(entry.name, false).open(headItems)
            }
        }
        // The first file has no number, and later ones append their index before the extension.
        assertEquals(listOf("measure.dat", "measure1.dat", "measure2.dat"), dir.toFile().list()!!.sorted())
        DefaultByteBufferProvider(dir.toString()).use { provider ->
            assertEquals(listOf("measure.dat", "measure1.dat", "measure2.dat"), BigListFileProvider.create(provider, "", "measure", "dat").files.map { it.name })
        }
    }

    @Test
    fun bitsReadAndWriteLongsInBothByteOrders() {
        val array = ByteArray(16)
        // Writes at offset 1 in big-endian order, which java.nio reads back from the same
        // position.
        Bits.putLongB(0x0102030405060708L, array, 1)
        assertEquals(0x0102030405060708L, ByteBuffer.wrap(array, 1, 8).order(ByteOrder.BIG_ENDIAN).getLong())
        assertEquals(0x0102030405060708L, Bits.getLongB(array, 1))
        // The little-endian long at 8 fills bytes 8 to 15 and overwrites the last byte of the
        // earlier write.
        Bits.putLongL(-2L, array, 8)
        assertEquals(-2L, ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getLong(8))
        assertEquals(-2L, Bits.getLongL(array, 8))
        // Writes only the low 3 bytes, least significant first, so array[0] becomes 0xEF.
        Bits.putLongLL(0x00ABCDEFL, array, 0, 3)
        assertEquals(0x00ABCDEFL, Bits.getLongLL(array, 0, 3))
        assertEquals(0xEF.toByte(), array[0])
    }
}
