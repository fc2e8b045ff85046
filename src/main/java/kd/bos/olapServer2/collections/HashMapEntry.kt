package kd.bos.olapServer2.collections

/**
 * 哈希表（拉链法）的 entry
 * @param hashCode 键的哈希值，小于 0 表示无效的 entry
 * @param next 同一桶中的下一个 entry 下标，-1 表示没有
 */
open class HashMapEntry(var hashCode: Long, var next: Long) {
    constructor() : this(-1L, -1L)
}
