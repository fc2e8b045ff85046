/*
 * Builds an array of count items in parallel. Every thread that reads result claims indexes from a
 * shared atomic counter and builds those items with itemBuilder until no indexes remain. The
 * thread that completes the last item converts the slots with arrayBuilder, stores the output of
 * resultBuilder and wakes the waiting threads. Threads that run out of indexes before then wait on
 * a condition, and an itemBuilder failure is recorded so that those waiting threads rethrow it.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

internal class ConcurrentArrayBuilder<TItem, TResult>(val count: Int, private val arrayBuilder: (Array<Any?>) -> Array<TItem>, private val itemBuilder: (Int) -> TItem, private val resultBuilder: (Array<TItem>) -> TResult)
{
    private val _items = arrayOfNulls<Any>(count)
    @Volatile
    private var _itemsNotNulls: Array<TItem> = arrayBuilder(arrayOfNulls(0))
    private val _createItemIndex = AtomicInteger()
    private val _finishedItemCount = AtomicInteger()

    //region 同步模式用的对象
    private val _statesLock = ReentrantLock()
    private val _finished: Condition = _statesLock.newCondition()

    @Volatile
    private var _result: TResult? = null

    @Volatile
    private var _error: Throwable? = null
    //endregion

    //region calc
    val result: TResult
        get()
        {
            return _result ?: createCore()
        }

    val items: Array<TItem>
        get() = _itemsNotNulls

    private fun createCore(): TResult
    {
        // With zero items, createItem returns before its finish step, so the result is built here
        // from the initial empty array.
        if (count == 0 && _result == null)
        {
            _result = resultBuilder(_itemsNotNulls)
        }
        if (_createItemIndex.get() < count)
        {
            while (createItem())
            {
            }
        }

        //如果还没有完成，还需要等待其他任务一直完成
        val sl = _statesLock
        sl.lockInterruptibly()
        try
        {
            var result = _result
            // Waits in 30-minute slices, checking for a recorded error and for the result after
            // each wake-up or timeout.
            while (result == null)
            {
                _error?.let { throw it }
                _finished.await(30L, TimeUnit.MINUTES)
                result = _result
            }
            return result
        } finally
        {
            sl.unlock()
        }


    }

    private fun createItem(): Boolean
    {
        // getAndIncrement gives each index to exactly one caller; an index at or past count means
        // all work is already claimed.
        val createItemIndex = _createItemIndex.getAndIncrement()
        if (createItemIndex >= count)
        {
            return false
        }

        val item = try
        {
            itemBuilder(createItemIndex)
        } catch (e: Throwable)
        {
            _error = e
            signalFinished()
            throw e
        }
        _items[createItemIndex] = item
        // Only the increment that reaches count sees equality, so arrayBuilder and resultBuilder
        // run once.
        val finishedCount = _finishedItemCount.incrementAndGet()
        if (finishedCount == count)
        {
            val items = arrayBuilder(_items)
            _itemsNotNulls = items
            _result = resultBuilder(items)
            signalFinished()
            return false
        }
        return true
    }

    private fun signalFinished()
    {
        val sl = _statesLock
        sl.lock()
        try
        {
            _finished.signalAll()
        } finally
        {
            sl.unlock()
        }
    }
    //endregion
}
