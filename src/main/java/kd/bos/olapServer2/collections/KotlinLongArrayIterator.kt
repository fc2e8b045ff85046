/*
 * Steps through a LongArray by index from -1; current is valid only after next returns true.
 */
package kd.bos.olapServer2.collections

/**
 * 长整型的迭代器
 * */
internal class KotlinLongArrayIterator(private val source: LongArray) : ILongIterator {
    private var index = -1
    override fun next(): Boolean {
        index++
        return index < source.size
    }

    override val current: Long
        get() = source[index]
}
