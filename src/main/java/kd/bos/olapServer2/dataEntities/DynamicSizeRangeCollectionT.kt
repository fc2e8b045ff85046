/*
 * Holds ordered, contiguous index ranges, each with its own element byte size, laid out back to
 * back in bytes so that any index can be mapped to a byte offset. Ranges are only appended, and
 * the last one always stays open-ended to Long.MAX_VALUE. Each add cuts that last range at the new
 * start and appends a new open-ended range. getRange finds the range containing an index and
 * caches the last hit, and add and addOrUpdate clear that cache because the ranges they replace
 * could otherwise be returned stale.
 */
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.tools.Res

abstract class DynamicSizeRangeCollectionT<T : DynamicSizeRange>
{
    /**
     * The array is held as the base type because an array of the type parameter T cannot be
     * created here, and elementData casts each element back to T.
     */
    private var items = arrayOf<DynamicSizeRange>()
    private var _lastGetRange: T? = null


    private fun elementData(index: Int): T
    {
        return items[index] as T
    }

    protected abstract fun createRange(start: Long, length: Long, elementByteSize: Int, position: Long): T

    fun add(start: Long, elementSize: Int)
    {
        require(elementSize > 0)

        if (items.isEmpty())
        {
            // The first range must begin at index 0, so every non-negative index falls inside some
            // range.
            require(start == 0L)
            items = arrayOf(this.createRange(0L, java.lang.Long.MAX_VALUE, elementSize, 0L))
        }
        else
        {
            val last = items[items.size - 1]
            require(start > last.start)

            // the open-ended last range is cut at start and a new open-ended range follows it
            val lastChanged = this.createRange(last.start, start - last.start, last.elementByteSize, last.position)
            // For example, when the last range starts at 0 with size 1 and position 0, add(100, 2)
            // cuts it to [0,100), and the new range starts at byte 0 + 1 * 100 = 100.
            val lastNew = this.createRange(start, java.lang.Long.MAX_VALUE, elementSize, last.position + last.elementByteSize * lastChanged.length)
            // The cut range takes the old last slot and the new range is appended after it.
            items = Array(items.size + 1) { i -> if (i == items.size - 1) lastChanged else if (i == items.size) lastNew else items[i] }
        }

        _lastGetRange = null

    }

    fun addOrUpdate(start: Long, elementSize: Int)
    {
        require(elementSize > 0)

        if (items.isEmpty())
        {
            require(start == 0L)

            items = arrayOf(this.createRange(0L, java.lang.Long.MAX_VALUE, elementSize, 0L))
        }
        else
        {
            val last = items[items.size - 1]
            require(start >= last.start)

            // When the start is the same, only the element size of the last range changes, and it
            // keeps its position and its open end.
            if (start == last.start)
            {
                val lastChanged = this.createRange(start, last.length, elementSize, last.position)
                items[items.size - 1] = lastChanged
            }
            else
            {
                val lastChanged = this.createRange(last.start, start - last.start, last.elementByteSize, last.position)
                val lastNew = this.createRange(start, java.lang.Long.MAX_VALUE, elementSize, last.position + last.elementByteSize * lastChanged.length)
                items = Array(items.size + 1) { i -> if (i == items.size - 1) lastChanged else if (i == items.size) lastNew else items[i] }
            }
        }

        _lastGetRange = null
    }


    val count:Int
        get()= items.size


    operator fun get(rangeIndex: Int): T
    {
        return elementData(rangeIndex)
    }


    fun getRange(index: Long): T
    {
        // the most recently found range is reused while lookups stay inside it
        val cached = _lastGetRange

        // A cache hit skips the search entirely.
        if (cached != null && cached.include(index)) return cached

        val range: T =
        when (items.size)
        {
            0 ->
            {
                throw Res.getRuntimeException(Res.DynamicSizeRangeCollectionTException_1)
            }
            1 ->
            {
                // A single range covers every index from 0 upward, so it is returned unchecked.
                elementData(0)
            }
            2           ->
            {
                // Any index not in the later range is assumed to be in the first one.
                if (items[1].include(index)) elementData(1) else elementData(0)
            }
            3               ->
            {
                getRangeFor3(index)
            }
            else -> getRangeForOther(index)
        }

        _lastGetRange = range

        return range
    }

    private fun getRangeForOther(index:Long): T
    {
        var low = 0
        var high= items.size - 1

        while (low <= high)
        {
            // This is a binary search over ascending starts: an index below the item's start goes
            // left, and one past its end goes right.
            val mid = ((low + high)/2)

            val item = items[mid]

            if (index < item.start)
            {
                high = mid - 1
            }
            else if(item.include(index))
            {
                return item as T
            }
            else
            {
                low = mid + 1
            }
        }

        // This is reached only when no range contains the index, such as a negative one.
        throw Res.getRuntimeException(Res.CommonException_3)
    }

    private fun getRangeFor3(index:Long): T
    {
        return if (items[2].include(index))
        {
            elementData(2)
        }
        else if (items[1].include(index))
        {
            elementData(1)
        }
        else
        {
            elementData(0)
        }
    }

    // a negative start skips the range for that element size
    fun build(twoStart: Long, threeStart: Long, fourStart: Long)
    {
        if (twoStart != 0L && threeStart != 0L && fourStart != 0L)
        {
            // A size-1 range from 0 is added only when no start is 0, since a start of 0 would
            // itself form the first range. For example, build(-1, 50, 200) gives [0,50) with size
            // 1, [50,200) with size 3 and [200,∞) with size 4. Non-skipped starts must increase,
            // or add fails its require.
            add(0, 1)
        }

        if (twoStart >= 0)
        {
            add(twoStart, 2)
        }

        if (threeStart >= 0)
        {
            add(threeStart, 3)
        }

        if (fourStart >= 0)
        {
            add(fourStart, 4)
        }
    }

}
