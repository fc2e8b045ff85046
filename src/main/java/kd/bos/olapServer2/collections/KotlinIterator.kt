/*
 * Adapts an Iterator: next fetches and caches the following element, and current returns it,
 * failing before any.
 */
package kd.bos.olapServer2.collections

/**
 * 引用类型的迭代器
 * */
internal class KotlinIterator<T>(private val source: Iterator<T>) : IReferenceIterator<T> {
    private var _current: T? = null
    override val current: T
        get() = _current!!

    override fun next(): Boolean {
        return source.hasNext().also { if (it) _current = source.next() }
    }
}
