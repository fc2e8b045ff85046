/*
 * Picks the next capacity from fixed steps and ignores headSize.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

/**
 * 策略：
 * 1. 对于小于256MB的，按固定的档位（4KB、16KB、64KB、256KB、1MB、4MB、16MB、256MB）分配
 * 2. 对于不小于256MB的，按256MB为单位分配
 */
public object InfiniteResizeStrategy : ResizeStrategy() {
    /**
     * The comparisons are strict, so a minCapacity equal to a step moves to the next one: 0x5000
     * gives 0x10000, while 0x10000 gives 0x40000.
     */
    override fun getNextCapacity(headSize: Long, minCapacity: Long): Long {
        return when {
            minCapacity < 0x1000 -> 0x1000;
            minCapacity < 0x4000 -> 0x4000;
            minCapacity < 0x10000 -> 0x10000;
            minCapacity < 0x40000 -> 0x40000;
            minCapacity < 0x100000 -> 0x100000;
            minCapacity < 0x400000 -> 0x400000;
            minCapacity < 0x1000000 -> 0x1000000;
            minCapacity < 0x10000000 -> 0x10000000;
            else -> DefaultResizeStrategy.minPageCount(minCapacity, 0x10000000) * 0x10000000;
        }
    }
}
