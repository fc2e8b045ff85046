/*
 * Keeps containers in a sparse array indexed by slot, where empty slots hold null. Each add copies
 * the array and swaps in the copy instead of writing into the current one, so an iterator or
 * snapshot that already captured the old array keeps its view. Readers fetch a slot with get, look
 * up the highest filled slot, or walk only the filled slots. gc passes on to each entry that is
 * recyclable.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.IntPair
import kd.bos.olapServer2.common.NotNullIterator
import kd.bos.olapServer2.memoryMappedFiles.containers.IRecycle

open class FileContainer<TContainer>(@JvmField @PublishedApi internal var _containers: Array<TContainer?>)
    : IRecycle, Iterable<IntPair<TContainer>> {

    private var _lastContainerEntry: Pair<Int, TContainer>? = null

    // Grows the array when needed; the target slot must still be empty.
    fun add(index: Int, container: TContainer) {
        require(index >= 0)
        // Example: with size 3, index 5 gives newSize 6, while index 1 keeps size 3 but still
        // copies.
        val newSize = (index + 1).coerceAtLeast(_containers.size)
        val newContainers = _containers.copyOf(newSize)
        // Checked on the copy, so a failed require leaves the current array and cache untouched.
        require(newContainers[index] == null)
        newContainers[index] = container
        _containers = newContainers
        // Drops the cached entry so lastContainer rescans the new array.
        _lastContainerEntry = null
    }

    operator fun get(index: Int): TContainer {
        // An empty slot throws here, while an index past the end fails in the array access itself.
        return _containers[index] ?: throw RuntimeException("could not find file at $index!")
    }

    protected val containers: Array<TContainer?>
        get() = _containers

    // Highest non-empty slot, cached until the next add.
    val lastContainer: Pair<Int, TContainer>?
        get() {
            // When every slot is empty nothing gets cached, so each call rescans and returns null.
            if (_lastContainerEntry == null) {
                val containers = _containers
                for (i in containers.indices.reversed()) {
                    val item = containers[i]
                    if (item != null) {
                        val lastContainerEntry = Pair(i, item)
                        return lastContainerEntry.also { _lastContainerEntry = it }
                    }
                }
            }
            return _lastContainerEntry
        }

    val containerSnapshot: NotNullIterator<TContainer>
        get() = NotNullIterator(_containers)

    inline fun <reified R> getContainerSnapshotArray(converter: (TContainer) -> R?): Array<R?> {
        val containers = _containers
        val copyArray = arrayOfNulls<R>(containers.size)
        for (i in containers.indices) {
            val item = containers[i]
            if (item != null) {
                copyArray[i] = converter(item)
            }
        }
        return copyArray
    }

    override fun iterator(): Iterator<IntPair<TContainer>> {
        val containers = _containers
        return iterator {
            for (i in containers.indices) {
                val item = containers[i]
                if (item != null) {
                    yield(IntPair(i, item))
                }
            }
        }
    }

    override fun gc() {
        // The safe cast skips null entries and entries that are not IRecycle.
        for (_any in _containers) {
            (_any as? IRecycle)?.gc()
        }
    }
}
