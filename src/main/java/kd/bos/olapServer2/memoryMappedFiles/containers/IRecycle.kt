package kd.bos.olapServer2.memoryMappedFiles.containers

/**
 * 提供回收空间功能的类
 */
public interface IRecycle {
    /**
     * 回收空间
     */
    public fun gc()
}
