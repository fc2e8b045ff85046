/*
 * Reuses arrays and objects without any synchronization, so each cache or pool must stay on one
 * thread.
 */
package kd.bos.olapServer2.collections

internal object UnThreadSafeObjectPools {
    /**
     * Keeps at most one array.
     */
    open class ArrayCache<T>(private val creator:(Int)->T, private val getSize:(T)->Int)
    {
        private var _cache: Any? = null
        fun createArray(size: Int):T {
            // A cached array large enough is returned but stays cached, so it may be longer than
            // asked for, still hold old contents, and be handed out again before release.
            if (_cache != null && getSize(_cache as T) >= size) {
                return _cache as T
            }
            // A too-small cache is dropped rather than kept alongside the new array.
            _cache = null
            return creator(size)
        }
        fun release(value:T){
            // Of two candidates the larger one is kept.
            if(_cache==null || getSize(_cache as T)<getSize(value)){
                _cache =value
            }
        }
    }

    inline fun <reified T>createObjectArrayCache(): ArrayCache<Array<T?>>{
        return ArrayCache({ arrayOfNulls<T>(it) },{it.size})
    }

    /**
     * Size here counts segments, each an IntArray of 0x1_0000 ints.
     */
    private class SegmentIntArrayCache : ArrayCache<Array<IntArray>>({Array(it){IntArray(0x1_0000)}},{it.size})

    fun createSegmentIntArrayCache():ArrayCache<Array<IntArray>>{
        return SegmentIntArrayCache()
    }

    private class LongArrayCache: ArrayCache<LongArray>({LongArray(it)},{it.size})

    fun createLongArrayCache():ArrayCache<LongArray>{
        return LongArrayCache()
    }

    /**
     * Returns pooled objects last-in first-out and drops releases beyond capacity.
     */
    class ObjectPool<T>(private val capacity:Int, private val creator:()->T){
        private val _items = ArrayList<T>()

        fun create():T{
            return if (_items.size > 0) _items.removeAt(_items.lastIndex) else creator()
        }

        fun release(value: T){
            if(_items.size<capacity){
                _items.add(value)
            }
        }
    }
}
