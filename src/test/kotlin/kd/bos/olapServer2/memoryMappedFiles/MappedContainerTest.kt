/*
 * Checks that data written through memory-mapped containers survives closing and reopening the
 * same directory. The first test appends 70000 three-column keys through a key list that stores
 * its rows in a fixed-width data container and tracks segments through an offset list kept in
 * control.dat. It flushes, closes the provider, then reopens the directory and reads the keys back
 * two ways: column by column, and with an equality check at each index. The second test does the
 * same round trip for a settable list of longs.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.nio.file.Path

import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.ImmutableStandardListInt
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinImmutableListLargeByteOffset
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListLargeByteOffset

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * 立方体未压缩的维度键（mainUnzip.key/.dat）经内存映射容器写入临时目录，关闭后重新打开读回
 */
class MappedContainerTest {
    /**
     * Also used to name the files, so the containers are mainUnzip.key3 and mainUnzip.dat3, which
     * the first test checks for on disk.
     */
    private val dimensionCount = 3
    // 两个段（每段65536行）再多一些
    private val rowCount = 70000L

    /**
     * Deterministic key for a row, so the read-back phase can recompute what it expects; for
     * example, row 10 gives [10, 70, 69990].
     */
    private fun keyOf(row: Long) = intArrayOf(row.toInt(), (row * 7 % 1000).toInt(), (rowCount - row).toInt())

    /**
     * Opens control.dat and both mainUnzip containers through one provider, and close calls only
     * provider.close. Both phases of the first test build a Storage with the same arguments, so
     * the reopen addresses the same files.
     */
    private class Storage(path: String, dimensionCount: Int) : AutoCloseable {
        val provider = DefaultByteBufferProvider(path)
        private val controlItems = LargeSegmentMetadata.LargeSegmentHeadFieldCollection(HeadFieldCollectionBuilder.build("Test Shrek OLAP Control"))
        // The segment header is read from control.dat through the given head fields; after the
        // reopen, its validCount is asserted.
        val segmentMetadata = LargeSegmentMetadata(provider.create("control.dat", false).open(controlItems), controlItems)
        val keyContainer = MutableBigFullSegmentContainer.createContainer(provider, "", "mainUnzip", "key$dimensionCount")
        val dataContainer = MutableBigFixedSegmentContainer.createByDimensionCount(provider, "", "mainUnzip", "dat$dimensionCount", dimensionCount)

        override fun close() {
            provider.close()
        }
    }

    @Test
    fun dimensionKeysWrittenThroughMappedContainersAreReadBackAfterReopen(@TempDir dir: Path) {
        Storage(dir.toString(), dimensionCount).use { storage ->
            val segmentIndexes = MinMutableListLargeByteOffset(storage.segmentMetadata, storage.keyContainer)
            // Metadata with count 0 starts the list empty, so each add returns the next index from
            // 0; the reopen phase passes rowCount instead.
            val keys = MinMutableListDimensionKeys(dimensionCount, segmentIndexes, VirtualListMetadata(0), storage.dataContainer)
            for (row in 0 until rowCount) {
                // add returns the index of the new row, so equality with row proves the rows were
                // appended in order.
                assertEquals(row, keys.add(IntArrayDimensionKeys(keyOf(row))))
            }
            // Flushes while the provider is still open; the use block then closes it before the
            // second Storage reads the files.
            keys.flush()
        }
        assertTrue(dir.resolve("mainUnzip.key3").toFile().exists())
        assertTrue(dir.resolve("mainUnzip.dat3").toFile().exists())

        Storage(dir.toString(), dimensionCount).use { storage ->
            assertEquals(2L, storage.segmentMetadata.validCount)
            // Each column reads one dimension position out of the shared data container, stepping
            // by dimensionCount per row, up to rowCount rows.
            val columns = Array(dimensionCount) { position ->
                ImmutableStandardListInt(
                    MinImmutableListLargeByteOffset(storage.segmentMetadata, storage.keyContainer),
                    storage.dataContainer.immutableObject, position, dimensionCount, rowCount)
            }
            // A mutable view over the same containers with count rowCount, used here only for
            // isValueAtIndex.
            val keys = MinMutableListDimensionKeys(dimensionCount,
                MinMutableListLargeByteOffset(storage.segmentMetadata, storage.keyContainer), VirtualListMetadata(rowCount), storage.dataContainer)
            for (row in 0 until rowCount) {
                val expected = keyOf(row)
                for (position in 0 until dimensionCount) {
                    assertEquals(expected[position], columns[position][row], "row $row, dimension $position")
                }
                assertTrue(keys.isValueAtIndex(row, IntArrayDimensionKeys(expected)))
            }
        }
    }

    @Test
    fun listLongGrowsAndKeepsItsValuesAcrossReopen(@TempDir dir: Path) {
        val headItems = ListMetadata.ListHeadFieldCollection(HeadFieldCollectionBuilder.build("Test Shrek OLAP List Long"))
        DefaultByteBufferProvider(dir.toString()).use { provider ->
            val res = provider.create("values.key", false)
            // The reopen uses the same headItems, so the header fields of values.key are read with
            // the layout they were written in.
            val list = MutableCanSetListLong(ListMetadata(res.open(headItems), headItems), res)
            // Value at index i is i*31-7; for example, index 0 holds -7 and index 1000 holds
            // 30993.
            for (i in 0 until 100000L) {
                list.add(i * 31 - 7)
            }
            // Overwrites a value after all the appends; the reopen expects 42, so set must write
            // to the same stored data.
            list[5] = 42L
            list.flush()
        }
        DefaultByteBufferProvider(dir.toString()).use { provider ->
            val res = provider.create("values.key", false)
            val list = MutableCanSetListLong(ListMetadata(res.open(headItems), headItems), res)
            // The count is read back from the list header, not recomputed from the values.
            assertEquals(100000L, list.count)
            assertEquals(42L, list[5])
            assertEquals(99999L * 31 - 7, list[99999])
            assertEquals(1000L * 31 - 7, list[1000])
        }
    }
}
