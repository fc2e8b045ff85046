/*
 * Walks the indices from a LongIterator and stops at each one whose bitmap word is nonzero,
 * exposing that index and word until the next call.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexValueIterator

import kotlin.collections.LongIterator

@Suppress("MemberVisibilityCanBePrivate")
internal class ValidValueIterator(private val list: IImmutableBitmap, private val indexRange: LongIterator) : IIndexValueIterator {
    private var _index: Long = -1
    private var _value: Long = 0

    override operator fun next(): Boolean {
        while (indexRange.hasNext()) {
            val index = indexRange.nextLong()
            val value = list[index]
            if (value != 0L) {
                this._index = index
                this._value = value
                return true
            }
        }

        // After exhaustion index reads -1 and value 0, so a stale entry is never reported as
        // current.
        _index = -1
        _value = 0
        return false
    }

    override val index: Long get() = _index
    override val value: Long get() = _value
}
