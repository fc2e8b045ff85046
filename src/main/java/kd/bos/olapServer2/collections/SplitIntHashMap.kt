/*
 * Stores values by non-negative int index in two tiers: a flat array holding every index below its
 * length, and fixed-size segments of 256 slots kept in an IntHashMap keyed by index shr 8 for
 * indices beyond it. Segments are created lazily on the first write into them. Writes into the one
 * segment just past the flat array are counted. When the count passes the threshold, the flat
 * array is grown and absorbs the segments it now covers, so reads of dense, growing indices move
 * to plain array access.
 */
package kd.bos.olapServer2.collections

import kotlin.math.min

internal class SplitIntHashMap<T> private constructor(private val _maskSize:Int, private val createSegment:(Int)->Array<T?>)
{
    companion object{
        inline fun <reified T>create():SplitIntHashMap<T>{
            return SplitIntHashMap(8){
                arrayOfNulls<T>(it)
            }
        }
    }

    private val _mask = (1 shl _maskSize) - 1
    private val _segmentSize = 1 shl _maskSize

    /**
     * Starts as one segment (256 slots), which is why segment 1 is monitored first.
     */
    private var _item: Array<T?> = createSegment(_segmentSize)
    private val _map = IntHashMap<Array<T?>>()
    /**
     * 256 * 0.66 gives 168.
     */
    private val _maxLoad = (_segmentSize * 0.66).toInt()
    private var _curLoad = 0
    private var _monitoredSegment = 1

    private fun getSegmentIndex(index: Int): Int {
        return index shr _maskSize
    }

    private fun getSegmentInnerPosition(index: Int): Int {
        return index and _mask
    }

    operator fun set(index: Int, value: T?) {
        require(index >= 0)
        // After a resize this branch also covers indices whose segments were moved into the flat
        // array.
        if (index < _item.size) {
            _item[index] = value
        } else {
            val segmentIndex = getSegmentIndex(index)
            val segmentInnerPosition = getSegmentInnerPosition(index)
            val segment = _map[segmentIndex]
            if (segment == null) {
                val newSegment = createSegment(_segmentSize)
                newSegment[segmentInnerPosition] = value
                _map[segmentIndex] = newSegment
            } else {
                segment[segmentInnerPosition] = value
            }
            analyse(segmentIndex)
        }
    }

    // Once the segment right after the flat array gets enough writes, the flat array is grown to absorb it.
    private fun analyse(segmentIndex: Int) {
        // Post-increment compares the old count, so the first resize fires on the 169th write into
        // segment 1, counting repeated writes to one slot.
        if (segmentIndex == _monitoredSegment && _curLoad++ >= _maxLoad) {
            resizeItem()
        }
    }

    private fun resizeItem() {
        // Doubles past the monitored segment: with _monitoredSegment 1, newSize is (1+1)*2*256 =
        // 1024, so segmentCount is 4. The Long arithmetic and Int.MAX_VALUE cap keep the size from
        // overflowing.
        val newSize = min((_monitoredSegment + 1).toLong() * 2 * _segmentSize, Int.MAX_VALUE.toLong()).toInt()
        val segmentCount = newSize / _segmentSize
        _item = _item.copyOf(newSize)
        // Segments 1 to 3 in the example are copied to offsets i*256 and removed, so no index
        // stays in both tiers. Missing segments leave nulls from copyOf.
        for (i in _monitoredSegment until segmentCount) {
            val segment = _map[i]
            if (segment != null) {
                segment.copyInto(_item, i * _segmentSize)
                _map.remove(i)
            }
        }
        _monitoredSegment = segmentCount
    }

    operator fun get(index: Int): T? {
        return if (index < _item.size) _item[index] else {
            val segmentIndex = getSegmentIndex(index)
            val segment = _map[segmentIndex]
            segment?.get(getSegmentInnerPosition(index))
        }
    }

    /**
     * Visits only non-null slots: flat array first in index order, then each segment in the map's
     * own order, rebuilding each absolute index as segmentIndex*256+i.
     */
    fun foreach(onItem: IntMaps.OnItemAction<T?>) {
        for (i in _item.indices) {
            if (_item[i] != null) {
                onItem.accept(i, _item[i])
            }
        }
        val segmentSize = _segmentSize
        _map.foreach({ segmentIndex: Int, segment: Array<T?> ->
            for (i in segment.indices) {
                if (segment[i] != null) {
                    onItem.accept(segmentIndex * segmentSize + i, segment[i])
                }
            }
        })
    }

}
