package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * 内存映射的列表行记录（使用拉链法作为hash的底层容器）基类（可扩容）
 */
abstract class AbstractMutableListEntryInRow<TKey, TEntry : HashMapEntry>(
    metadata: IListMetadata,
    res: IDynamicByteBufferResource
) : AbstractMutableListEntry<TEntry>(metadata, res) {

    /**
     * 获取指定索引的值
     */
    abstract fun getValue(index: Long): TKey

    /**
     * 创建一个元素
     * @param key 元素的键
     * @param hashcode 哈希值
     * @param next 下一个元素
     */
    abstract fun createEntry(key: TKey, hashcode: Long, next: Long): TEntry
}
