/*
 * Picks the next content capacity in bytes for a growing file, keeping the whole file within 4
 * GiB. Small requests jump to fixed sizes, and larger ones round up to whole 16 MiB or 256 MiB
 * steps.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

object DefaultResizeStrategy: ResizeStrategy(){

    const val fileMaxSize = 4096L * 1024 * 1024

    /**
     * Ceiling division: 33 MiB over 16 MiB pages gives 2 + 1 = 3.
     */
    internal fun minPageCount(minSize: Long, pageSize: Long)
            = minSize / pageSize + if (minSize % pageSize > 0) 1 else 0

    override fun getNextCapacity(headSize:Long, minCapacity: Long): Long {
        // This is the room left for content after the head and a 4 KiB reserve; a request at or
        // above it returns -1.
        val contentMaxSize = fileMaxSize - headSize - 1024 * 4
        if (minCapacity >= contentMaxSize) return -1
        // Examples: 100 KiB gives 256 KiB, and 3 MiB gives 4 MiB. 20 MiB rounds up to 2 × 16 MiB =
        // 32 MiB, and 300 MiB rounds up to 2 × 256 MiB = 512 MiB.
        return (if (minCapacity < 1024L * 256) 1024L * 256
        else if (minCapacity < 1024L * 1024) 1024L * 1024
        else if (minCapacity < 1024L * 1024 * 4) 1024L * 1024 * 4
        else if (minCapacity < 1024L * 1024 * 16) 1024L * 1024 * 16
        else if (minCapacity < 1024L * 1024 * 256) 1024L * 1024 * 16 * minPageCount(minCapacity, 1024L * 1024 * 16)
        else 1024L * 1024 * 256 * minPageCount(minCapacity, 1024L * 1024 * 256)).let {
            // A rounded size above the content limit is clamped to that limit.
            if (it > contentMaxSize) contentMaxSize else it
        }
    }
}
