/*
 * Spreads items across a fixed set of containers from many threads. saveToFunc picks the container
 * for each item, and each writer keeps a buffer per container until 128 items collect. A full
 * buffer goes to its container, which appends it directly if it wins a compare-and-set flag, or
 * otherwise queues it for the next flag holder to drain. Each container creates its list on its
 * first direct write. Readers fetch the created lists through a shared atomic index or as
 * index-list pairs.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.common.NotSupportedException

internal class ConcurrentMutableList<TList : IMutableList<E>,E>(containerSize: Int,listCreator :()->TList,private val saveToFunc: IGetIndexFunction<in E>)
{
    private val _containers = Array(containerSize) { ContainerUnit(listCreator) }

    /**
     * Callers that share one AtomicInteger each claim different container indexes and skip
     * containers whose list was never created; the method returns null once the index passes the
     * end.
     */
    fun getCreatedList(index: AtomicInteger): TList?
    {
        var i = index.getAndIncrement()
        while (i >= 0 && i < _containers.size)
        {
            val result = _containers[i].getCreatedList()
            if (result != null)
            {
                return result
            }

            i = index.getAndIncrement()
        }

        return null
    }

    fun getCreatedListIterator(): Iterable<Pair<Int, TList>>
    {
        val result = ArrayList<Pair<Int, TList>>();

        for (i in _containers.indices)
        {
            val list = _containers[i].getCreatedList();
            if (list != null)
            {
                result.add(i to list);
            }
        }
        return result;
    }

    fun createWriter(): Writer
    {
        return Writer();
    }

    /**
     * Buffers are plain ArrayLists owned by this writer with no locking; flush hands over buffers
     * that have not reached the 128 threshold.
     */
    inner class Writer()
    {
        private val _buffer: Array<MutableList<E>> = Array(_containers.size) { ArrayList<E>()};

        fun add(item: E)
        {
            val containerIndex = saveToFunc.invoke(item);
            var buffer = _buffer[containerIndex];

            //缓冲满了之后，先写入容器
            if (buffer.size >= Default_Buffer_Size)
            {
                buffer = flush(containerIndex);
            }

            buffer.add(item);

        }

        fun flush()
        {
            for (i in _buffer.indices)
            {
                flush(i);
            }
        }

        private fun flush(containerIndex: Int): MutableList<E>
        {
            val currentBuffer = _buffer[containerIndex];
            if (currentBuffer.size > 0)
            {
                // A null return means the buffer was queued and now belongs to the container, so a
                // fresh list replaces it; otherwise its items were already copied, so it is
                // cleared and reused.
                val buffer2 = _containers[containerIndex].addItems(currentBuffer);
                if (buffer2 == null)
                {
                    _buffer[containerIndex] = ArrayList<E>();
                }
                else
                {
                    buffer2.clear();
                    _buffer[containerIndex] = buffer2;
                }
                return _buffer[containerIndex];
            }

            return currentBuffer;
        }
    }

    private inner class ContainerUnit(private var listCreator: () -> TList)
    {
        private val _lock = AtomicBoolean();
        private val _queue = ConcurrentLinkedQueue<Iterable<E>>();

        @Volatile
        private var _list: TList? = null;

        fun getCreatedList(): TList?
        {
            return _list;
        }

        private val list: IMutableList<E>
            get()
            {
                var result = _list;
                if (result == null)
                {
                    result = listCreator();
                    // Swapped out after first use so that the original creator runs at most once;
                    // a later call throws NotSupportedException.
                    listCreator = ::nullListCreator;
                    this._list = result;
                }

                return result;
            }

        fun <TList : Iterable<E>> addItems(items: TList): TList?
        {
            //如果能抢到锁直接写入，否则进入队列
            if (_lock.compareAndSet(false, true))
            {
                try
                {
                    val list = list;

                    // Drains queued batches before and after its own items, so batches offered
                    // while this thread holds the flag are written too.
                    flushCore(list);

                    for (item in items)
                    {
                        list.add(item);
                    }

                    flushCore(list);
                    return items;
                } finally
                {
                    _lock.set(false);
                }
            }
            else
            {
                _queue.offer(items)
                return null
            }
        }

        private fun flushCore(list: IMutableList<E>)
        {
            //从队列中来把内容写入目标
            var otherItems = _queue.poll();
            while (otherItems != null)
            {
                for (item in otherItems)
                {
                    list.add(item);
                }

                otherItems = _queue.poll();
            }
        }

        fun flush()
        {
            if (_queue.isEmpty())
            {
                return;
            }

            // Throws IllegalArgumentException if another thread holds the flag at this moment.
            require(_lock.compareAndSet(false, true));

            val list = list;
            flushCore(list);
        }

        private fun nullListCreator(): TList
        {
            //列表已经创建过，不应再被调用
            throw NotSupportedException()
        }
    }

    /**
     * Drains each container's queue of leftover batches into its list.
     */
    fun flush()
    {
        for (container in _containers)
        {
            container.flush();
        }
    }

    companion object {
        //定义默认的缓冲区大小
        private const val Default_Buffer_Size = 128;
    }
}
