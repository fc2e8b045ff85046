package kd.bos.olapServer2.collections

/**
 * 向哈希表的 entry 列表添加一项
 * @param key 键
 * @param hashcode 哈希值
 * @param next 同一桶中的下一个 entry 下标（-1 表示没有）
 * @return 新 entry 的下标
 */
interface IAddEntryFunction<TKey> {
    fun invoke(key: TKey, hashcode: Long, next: Long): Long
}
