/*
 * Iterates over exactly one element: the first next returns true, every later call returns false,
 * and current holds the element throughout.
 */
package kd.bos.olapServer2.collections

class SingleIterator<T> : IReferenceIterator<T> {
    override val current: T;
    private var end = false;

    constructor(current: T) {
        this.current = current
    }

    override fun next(): Boolean {
        if (end) return false
        this.end = true
        return true
    }
}
