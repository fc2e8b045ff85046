package kd.bos.olapServer2.collections

/**
 * 只读字典
 */
interface IImmutableDictionary<K, out E> {
    /**
     * 取键对应的值，键不存在时返回 undefined
     */
    fun tryGetValue(key: K): E?
}
