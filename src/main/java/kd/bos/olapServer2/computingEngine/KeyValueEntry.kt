/*
 * An immutable Map.Entry whose data-class equality compares both key and value.
 */
package kd.bos.olapServer2.computingEngine

/**
 * 只读键值对（可解构为 key, value）
 */
data class KeyValueEntry<K, V>(override val key: K, override val value: V) : Map.Entry<K, V> {
    override fun toString(): String = "$key=$value"
}
