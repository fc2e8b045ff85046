/*
 * A Map.Entry whose value can be replaced while its key reference stays fixed.
 */
package kd.bos.olapServer2.computingEngine

/**
 * 可修改值的键值对，批量读取时复用同一实例（键的内容就地填充，值用 setValue 更新）
 */
class MutableKeyValueEntry<K, V>(override val key: K, private var _value: V) : MutableMap.MutableEntry<K, V> {

    override val value: V
        get() = _value

    /**
     * Returns the value being replaced, as the MutableEntry contract requires.
     */
    override fun setValue(newValue: V): V {
        val old = _value
        _value = newValue
        return old
    }

    override fun toString(): String = "$key=$_value"
}
