/*
 * Iterator over row indexes as longs; Empty yields nothing and reports -1 as current.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.ILongIterator

interface IRowIndexIterator : ILongIterator {
    object Empty : IRowIndexIterator {
        override fun next(): Boolean {
            return false
        }

        override val current: Long
            get() = -1L
    }
}
