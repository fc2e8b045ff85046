/*
 * Steps through a List by index from -1; current is valid only after next returns true.
 */
package kd.bos.olapServer2.collections

/**
 * List迭代器
 * */
internal class KotlinListIterator<T>(private val source: List<T>) : IReferenceIterator<T> {
    private var index = -1
    override fun next(): Boolean {
        index++
        return index < source.size
    }

    override val current: T
        get() = source[index]
}
