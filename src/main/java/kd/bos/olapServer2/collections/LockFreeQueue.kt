/*
 * Keeps a linked chain of nodes whose head is swapped by compare-and-swap through Unsafe, so push,
 * tryPop and popTo take no locks. push links a node in front of the head, tryPop unlinks the head,
 * and popTo detaches the whole chain, so items come out most recent first. An AtomicInteger counts
 * items and is checked against blockSize before pushing. Each retry loop retries 200 times
 * directly, then calls SpinWait.spinOnce on every further retry.
 */
package kd.bos.olapServer2.collections

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits

import sun.misc.Unsafe

/**
 * 无锁队列
 * */
class LockFreeQueue<T>(val blockSize: Int = 512, val allowDiscard: Boolean = false) {
    private class Node<T>(var next: Node<T>?, val value: T)

    @Volatile
    private var _head: Node<T>? = null
    private val _size = AtomicInteger()

    init {
        require(1 <= blockSize && blockSize <= Int.MAX_VALUE)
    }

    fun push(item: T) {
        var spin: SpinWait? = null
        val node = Node<T>(null, item)
        var iterator = 0
        var head: Node<T>? = null

        while (true) {
            // At blockSize, push either drops the item when allowDiscard is set or keeps retrying
            // until pops lower the count.
            if (_size.get() < blockSize) {
                head = _head
                // next is set again on every attempt because the head may have changed since the
                // last read.
                node.next = head
                if (Bits.unsafe.compareAndSwapObject(this, headOffset, head, node))
                    break
            } else if (allowDiscard)
                return

            //旋转
            if (spin == null) {
                if (++iterator > 200) {
                    spin = SpinWait()
                }
                continue
            }

            spin.spinOnce()
        }

        // The count rises only after the node is linked, so it can briefly lag behind the chain.
        _size.incrementAndGet()
    }

    fun tryPop(): T? {

        var spin: SpinWait? = null
        var iterator = 0
        var head: Node<T>? = null

        while (true) {
            head = _head
            if (head == null)
                return null

            // Succeeds only if no other thread moved the head since it was read; otherwise the
            // loop rereads it.
            if (Bits.unsafe.compareAndSwapObject(this, headOffset, head, head.next)) {
                _size.decrementAndGet()
                return head.value
            }

            //旋转
            if (spin == null) {
                if (++iterator > 200) {
                    spin = SpinWait()
                }
                continue
            }

            spin.spinOnce();

        }
    }

    fun popTo(items: MutableList<T>) {
        var spin: SpinWait? = null
        var iterator = 0
        var head: Node<T>? = null

        while (true) {
            head = _head

            // Swapping the head for null takes the whole chain in one step; a null head also
            // matches, leaving nothing to add.
            if (Bits.unsafe.compareAndSwapObject(this, headOffset, head, null)) {
                break
            }
            //旋转
            if (spin == null) {
                if (++iterator > 200) {
                    spin = SpinWait()
                }
                continue
            }

            spin.spinOnce();
        }

        if (head == null)
            return

        // Items are appended from the head, newest first: pushes of a, b, c give c, b, a.
        addToList(head, items)
    }

    private fun addToList(node: Node<T>?, items: MutableList<T>) {
        var removeSize = 0
        var node = node
        while (node != null) {
            items.add(node.value)
            node = node.next
            // Counted negatively so a single addAndGet subtracts the detached total.
            removeSize--
        }

        if (removeSize < 0)
            _size.addAndGet(removeSize)
    }

    /**
     * Reads only the head, so it can differ from the count while a push or pop is midway.
     */
    val isEmpty: Boolean
        get() = _head == null;

    companion object {
        private val valueOffset: Long
        private val headOffset: Long

        init {
            val unsafe: Unsafe = Bits.unsafe
            valueOffset = unsafe.objectFieldOffset(Node::class.java.getDeclaredField("value"))
            // headOffset locates _head for every compare-and-swap above.
            headOffset = unsafe.objectFieldOffset(LockFreeQueue::class.java.getDeclaredField("_head"));
        }
    }
}
