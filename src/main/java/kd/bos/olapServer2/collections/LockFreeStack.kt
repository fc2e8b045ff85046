/*
 * Keeps a last-in-first-out stack as a linked list whose head is replaced by compare-and-swap
 * through Bits.unsafe, so push and tryPop retry rather than lock. An item is claimed by swapping
 * its node's value to null, so tryPop and gc can race for the same node and only one of them gets
 * the item. Nodes that gc has emptied stay linked until tryPop unlinks them.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits

class LockFreeStack<T> {
    companion object {
        /**
         * Raw field offsets for the compare-and-swap calls; the init block looks them up by the
         * JVM field names value and _head, so renaming either field makes the lookup fail.
         */
        private val valueOffset: Long
        private val headOffset: Long

        init {
            valueOffset = Bits.unsafe.objectFieldOffset(Node::class.java.getDeclaredField("value"))
            headOffset = Bits.unsafe.objectFieldOffset(LockFreeStack::class.java.getDeclaredField("_head"))
        }
    }

    @Volatile
    private var _head: Node<T>? = null

    private class Node<T>(
            var next: Node<T>?,
            @Volatile var value: T?)

    fun push(item: T) {
        var spin: SpinWait? = null
        // Create and add our new node.
        val node = Node<T>(null, item)
        var spins = 0
        /**
         * Retries until the head has not moved between reading it and swapping; after 200 failed
         * tries a SpinWait is created and each later failure calls spinOnce.
         */
        while (true) {
            val oldHead = _head
            node.next = oldHead
            if (Bits.unsafe.compareAndSwapObject(this, headOffset, oldHead, node)) break
            if (spin == null) {
                if (++spins > 200) spin = SpinWait()
            } else {
                spin.spinOnce()
            }
        }
    }

    fun tryPop(): T? {
        var spin: SpinWait? = null
        var result: T? = null
        var spins = 0
        while (true) {
            // Get the current head, if any.
            val oldHead = _head ?: return null
            // If the head is valid, we'll try to swap in oldHead.Next as the new head.
            if (Bits.unsafe.compareAndSwapObject(this, headOffset, oldHead, oldHead.next)) {
                result = oldHead.value
                if (result != null) {
                    if (Bits.unsafe.compareAndSwapObject(oldHead, valueOffset, result, null))
                        return result
                    else result = null
                }
                continue
            }
            if (spin == null) {
                if (++spins > 200) spin = SpinWait()
            } else {
                spin.spinOnce()
            }
        }
    }

    fun gc(condition: (T) -> Boolean, closeFunc: (T) -> Unit) {
        val closeItems = ArrayList<Node<T>>(getSize())
        var node = _head
        while (node != null) {
            val result = node.value
            if (result != null) closeItems.add(node)
            node = node.next
        }
        // Walks from the bottom, oldest node first; the value swap means closeFunc runs at most
        // once per item and never on one that tryPop has taken.
        for (i in (closeItems.size - 1) downTo 0) {
            val closeNode = closeItems[i]
            val result = closeNode.value
            if (result == null) continue
            if (condition(result)) {
                if (Bits.unsafe.compareAndSwapObject(closeNode, valueOffset, result, null)) {
                    closeFunc(result)
                }
            }
        }
    }

    fun forEach(action: (T) -> Unit) {
        var node = _head
        while (node != null) {
            val result = node.value
            if (result != null) action(result)
            node = node.next
        }
    }

    fun getSize(): Int {
        var size = 0
        var node = _head
        while (node != null) {
            val result = node.value
            if (result != null) size++
            node = node.next
        }
        return size
    }

    /**
     * Only looks at the head, so this can be false while getSize is 0 once gc has cleared every
     * value.
     */
    fun isEmpty(): Boolean = _head == null
}
