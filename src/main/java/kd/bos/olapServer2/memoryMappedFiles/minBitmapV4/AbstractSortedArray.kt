/*
 * Searches a sorted sequence of long keys, which subclasses expose through getIndex. It returns
 * the key's position, or minus the insertion point minus one when the key is absent. Each search
 * remembers the searched key, the nearest stored key at or above it, and that position. Repeated
 * lookups, or lookups just past the last one, can then be answered without searching again from
 * the start.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

abstract class AbstractSortedArray(val count: Long) {

    /**
     * Ranges of at most this many elements are scanned one by one instead of being halved further.
     */
    protected abstract val binarySearchThreshold : Long

    /**
     * Stays negative until the first search. Afterwards it holds the last searched key,
     * _cachedRangeMax holds the smallest stored key at or above it (Long.MAX_VALUE past the end),
     * and _cachedRangeInnerIndex holds that key's position.
     */
    private var _cachedRangeMin:Long =-1
    private var _cachedRangeMax:Long =-1
    private var _cachedRangeInnerIndex:Long =-1

    /**
     * For example, with keys [3,7,9], a lookup of 8 scans to position 2 (key 9), caches 8, 9 and
     * 2, and returns -3. A later lookup of 9 is answered as 2 from the cache.
     */
    fun getRealIndex(index:Long):Long{

        if(_cachedRangeMin<0){
            return binarySearch(0, count - 1, index);
        }else if (index >= _cachedRangeMin)
        {
            if (index >= _cachedRangeMax)
            {
                if (index == _cachedRangeMax)
                {
                    return _cachedRangeInnerIndex;
                }

                return binarySearch(_cachedRangeInnerIndex+1, count - 1, index);
            }

            // Keys between the cached key and the next stored key are absent and share the cached
            // insertion point.
            return - (_cachedRangeInnerIndex + 1);
        }
        else
        {
            return binarySearch(0, _cachedRangeInnerIndex-1, index);
        }
    }

    protected abstract fun getIndex(i: Long): Long

    private fun binarySearch(i: Long, j: Long, key: Long): Long {
        var low = i
        var high = j

        _cachedRangeMin = key

        while (low + binarySearchThreshold <= high) {
            val middleIndex = (low + high) ushr 1
            val middleValue = getIndex(middleIndex)

            if (middleValue < key) {
                low = middleIndex + 1
            } else if (middleValue > key) {
                high = middleIndex - 1
            } else {
                // Setting the maximum to the found key means a repeat lookup of this key hits the
                // equality check in getRealIndex.
                _cachedRangeMax = _cachedRangeMin;

                _cachedRangeInnerIndex = middleIndex;
                return middleIndex
            }
        }

        //剩余的小区间直接顺序查找
        var x= low
        while (x <= high ){
            val value= getIndex(x)

            if( value < key){
                x ++
            } else{
                _cachedRangeMax = value;

                if(value == key){
                    _cachedRangeInnerIndex = x
                    return x
                }else {
                    break
                }
            }
        }
        // An empty array ends here with x = 0, a cached maximum of Long.MAX_VALUE and a result of
        // -1.
        if(x>high){
            _cachedRangeMax = if(x<count) getIndex(x) else Long.MAX_VALUE;
        }
        _cachedRangeInnerIndex = x
        return -x - 1;
    }

}
