/*
 * Turns one 65536-row segment of raw dimension keys into per-dimension compressed storage. For
 * each dimension of the cube, the constructor prepares a run-length row list and a bitmap writer
 * that lazily creates one mutable bitmap per member position. zip reads the raw key list and
 * transposes the segment into columns. For every dimension it appends that column to the row list
 * and feeds it to the bitmap writer, then releases the consumed raw segment.
 */
package kd.bos.olapServer2.storages.gc

import java.util.BitSet

import kd.bos.olapServer2.collections.IntMaps
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.IMinMutableBitmap
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3.MutableRunLengthListInt
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.dependencies.DirectedAcyclicDiagram
import kd.bos.olapServer2.storages.CubeDataStorage
import kd.bos.olapServer2.storages.bitmapIndexes.DimensionBitmapIndexesWriter
import kd.bos.olapServer2.storages.bitmapIndexes.WriterArrayPool

/**
 * 来自IO的数据压缩处理。
 */
class ZipInputRowList(private val cube: Cube, val dataStorage: CubeDataStorage) {

    /**
     * 记录不同维度的行号数组。
     */
    private val rkLists: Array<MutableRunLengthListInt>

    /**
     * 记录不同维度的成员位图。
     */
    private val bitmapWriters: Array<DimensionBitmapIndexesWriter>

    init {
        //创建压缩的行号列表。
        val dimensions = cube.dimensions
        rkLists = Array(dimensions.count) {
            dataStorage.createZipMutableListInt(dimensions[it])
        }

        //创建压缩的成员位图。
        bitmapWriters = Array(dimensions.count) {
            val dimension = dimensions[it]
            val members = dimension.members
            val dag = DirectedAcyclicDiagram<kd.bos.olapServer2.metadata.Member>(listOf(), members.nextUnusedPosition - 1) { p -> p.position }
            // The map is backed by a 65536-slot array, so member positions handed to the factory
            // must stay below 65536.
            val bitmaps = IntMaps.ArrayIntMap<IMinMutableBitmap>(arrayOfNulls<IMinMutableBitmap>(65536) as Array<IMinMutableBitmap>, BitSet())
            DimensionBitmapIndexesWriter(members.nextUnusedPosition, dag) { i ->
                var writer = bitmaps[i]
                // A bitmap is created from storage only the first time a member position is
                // requested, and it is reused for later segments.
                if (writer == null) {
                    writer = dataStorage.createMutableBitmap(members[i].globalID)
                    bitmaps.addOrUpdate(i, writer)
                }
                writer
            }
        }
    }

    /**
     * 从原始区创建合并区。
     */
    fun zip(arrayPool: WriterArrayPool, splitCount: Long) {
        val dimensionCount = cube.dimensions.count

        //读取原始行坐标
        val standardList = dataStorage.createUnzipMutableListDimensionKeys(splitCount + 65536)
        val segmentCellSetCache = arrayPool.createSegmentCellSetCache(dimensionCount)
        segmentCellSetCache.fill(standardList, splitCount)
        for (i in 0 until dimensionCount) {
            zip(arrayPool, i, segmentCellSetCache.getIntArray(i), splitCount)
        }

        // Integer division gives the segment index of splitCount (for example, 131072 gives 2),
        // which is released only after all dimensions are written.
        standardList.release(splitCount / 65536)
    }

    fun zip(arrayPool: WriterArrayPool, dimensionPosition: Int, dimensionIntArray: IntArray, startIndex: Long) {

        //写入原始行坐标
        val rkList = rkLists[dimensionPosition]
        rkList.add(dimensionIntArray)
        // Each dimension's row list is flushed right after its segment is added, before the
        // bitmaps for that column are written.
        rkList.flush()

        //写入成员关系
        val bitmapWriter = bitmapWriters[dimensionPosition]
        // startIndex gives the bitmap writer the first row number of this segment.
        bitmapWriter.add(startIndex, dimensionIntArray, arrayPool)
    }
}
