/*
 * Builds a dimension's bitmap indexes from a block of 65536 per-row member values. add splits the
 * block into four chunks of 16384 rows. For each chunk it fills a pooled bitmap cache, ORs each
 * touched member's segment into its parents, and writes every segment through getBitmap. The
 * pooled cache is reused across the chunks and released at the end.
 */
package kd.bos.olapServer2.storages.bitmapIndexes

import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.IMinMutableBitmap
import kd.bos.olapServer2.metadata.dependencies.IDependencyDiagram

class DimensionBitmapIndexesWriter(
        val memberSize: Int,
        private val memberDependencies: IDependencyDiagram<*>,
        private val getBitmap: (Int) -> IMinMutableBitmap?) {


    /**
     * rowIndex is the block's first row. Each bitmap word covers 64 rows, so rowIndex ushr 6 gives
     * the first word. Example: rowIndex 131072 writes chunks at words 2048, 2304, 2560 and 2816.
     */
    fun add(rowIndex: Long, values: IntArray, arrayPool: WriterArrayPool) {
        require(values.size == 65536)
        var bitmapIndex = rowIndex ushr 6

        val bitmapSegments = arrayPool.createBitmapCache(memberSize)
        // A chunk of 16384 rows fills 256 words, which matches a MemoryBitmapSegment's size, so
        // bitmapIndex advances by 256.
        for (i8 in 0..values.size - 1 step 16384) {
            for (j in i8 until i8 + 16384 step 64) {
                bitmapSegments.put64Values(values, j)
            }
            updateDependencyBitmap(bitmapSegments)

            putToFile(bitmapIndex, bitmapSegments)

            bitmapIndex += 256
        }
        bitmapSegments.release()
    }

    /**
     * Members for which getBitmap returns null are skipped. reset runs after every write, before
     * the next chunk is filled.
     */
    private fun putToFile(bitmapIndex: Long, bitmapSegments: WriterArrayPool.BitmapCache) {
        bitmapSegments.bitmaps.foreach { memberIndex, bitmapSegment: MemoryBitmapSegment ->
            getBitmap(memberIndex)?.update(bitmapIndex, bitmapSegment.values, bitmapSegment.dirtyFlags)
        }

        bitmapSegments.reset()
    }

    // merges each dirty member's bitmap into its parents, level by level
    private fun updateDependencyBitmap(bitmapSegments: WriterArrayPool.BitmapCache) {
        val dirtyLevels = bitmapSegments.dirtyLevels
        var currentDirtyFlags = dirtyLevels.getDirtyLevel(0)

        var levelIndex = 0
        // Every member present in the cache is seeded into level 0.
        collectDirtyFlags(bitmapSegments, currentDirtyFlags)

        while (true) {
            val dirtySize = currentDirtyFlags.size
            val dirtyItems = currentDirtyFlags.dirtyItems
            for (i in 0 until dirtySize) {
                val dirtyMemberIndex = dirtyItems[i]

                val bitmap: MemoryBitmapSegment = bitmapSegments.getOrCreateBitmap(dirtyMemberIndex)

                // A segment already merged is not ORed into its parents again.
                if (bitmap.isMerged) {
                    continue
                }

                memberDependencies.getParents(dirtyMemberIndex)?.let {
                    for (node in it) {
                        bitmapSegments.getOrCreateBitmap(node.id).or(bitmap)
                        dirtyLevels.setDirty(node.level, node.id)
                    }
                }
                bitmap.isMerged = true
            }
            currentDirtyFlags.clear()

            // Levels are walked in increasing order up to maxDirtyLevelIndex, so parents marked
            // dirty at a higher level are handled in a later pass.
            levelIndex++
            if (levelIndex > dirtyLevels.maxDirtyLevelIndex) break
            currentDirtyFlags = dirtyLevels.getDirtyLevel(levelIndex)
        }
        dirtyLevels.clear()
    }

    private fun collectDirtyFlags(bitmapSegments: WriterArrayPool.BitmapCache, dirtyFlags: WriterArrayPool.DirtyCollection) {
        bitmapSegments.bitmaps.foreach { memberIndex, bitmap ->
            dirtyFlags.setDirty(memberIndex)
        }
    }

}
