/*
 * Flattens nested iteration: for each source position, transformCore builds a target iterator, and
 * next drains it before advancing the source. A null or empty target is skipped. Subclasses can
 * override transformCore. target throws until a non-null target has been built.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator

open class FlatMapIterator<TSource : IIterator, TTarget : IIterator>
(val source: TSource, private val transform: (TSource) -> TTarget) : IIterator {
    private var _state = ShouldLoadData
    private var _target: TTarget? = null

    override fun next(): Boolean {
        val t = _target
        // The current target is tried first, and nextTarget moves the source on only once it is
        // exhausted.
        return (t != null && t.next()) || nextTarget()
    }

    private fun nextTarget(): Boolean {
        do {
            _state = if (source.next()) {
                _target = transformCore()
                if (_target != null) Next else ShouldLoadData
            } else
                End

            if (_state == Next) {
                if (target.next())
                    return true
                _state = ShouldLoadData
            }
        } while (_state != End)
        return false
    }

    protected val targetWithNull: TTarget?
        get() {
            return _target
        }
    val target: TTarget
        get() {
            return _target!!
        }

    protected open fun transformCore(): TTarget? {
        return transform(source)
    }

    companion object {
        private const val Next = 0
        private const val ShouldLoadData = 1
        private const val End = 2
    }
}
