/*
 * Steps through an array by index from -1; current is valid only after next returns true.
 */
package kd.bos.olapServer2.collections

/**
 * Array迭代器
 * */
internal class KotlinArrayIterator<T>(private val source: Array<T>) : IReferenceIterator<T> {
    private var index = -1
    override fun next(): Boolean {
        index++
        return index < source.size
    }

    override val current: T
        get() = source[index]
}
