/*
 * Defines the base for policies that choose a new buffer capacity from the head size and the
 * required minimum, with shared byte-size constants ranging from 4 KB to 256 MB.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

abstract class ResizeStrategy {
    protected companion object {
        const val KB_4: Long = (4 * 1024).toLong()
        
        const val KB_16: Long = (16 * 1024).toLong()
        
        const val KB_64: Long = (64 * 1024).toLong()
        
        const val KB_256: Long = (256 * 1024).toLong()
        
        const val MB_1: Long = (1024 * 1024).toLong()
        
        const val MB_4: Long = (2 * 2 * MB_1)
        
        const val MB_16: Long = (16 * MB_1)
        
        const val MB_256: Long = (256 * MB_1)
    }

    /**
     * Callers in this package treat a negative result as a failure to grow and return -1.
     */
    abstract fun getNextCapacity(headSize: Long, minCapacity: Long): Long
}
