/*
 * Combines dictionaries handed in by several submitters into one, using the strategy to resolve
 * duplicate keys. Each submit drains the queue, merging into the new dictionary, and queues the
 * result. getResult merges whatever is still queued and marks the task finished. After that, any
 * further call to submit or getResult fails its require check.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import java.util.concurrent.ConcurrentLinkedQueue

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableDictionary
import kd.bos.olapServer2.common.CancellableToken

class MergeTask<K, E>(private val strategy: IAddOrUpdateStrategy<E>) {
    private val _items = ConcurrentLinkedQueue<IMutableDictionary<K, E>>()
    /**
     * 0 means submissions are accepted; 1 means getResult has already run.
     */
    private var _state = 0

    fun submit(result: IMutableDictionary<K, E>?) {
        require(_state == 0)
        // Null or empty results are ignored, so they never enter the queue.
        if (result == null || result.count == 0L) {
            return
        }

        // Concurrent submitters can each drain part of the queue, so several dictionaries may end
        // up queued, and getResult merges them.
        var a: IMutableDictionary<K, E> = result;
        var b = _items.poll()
        while (b != null) {
            a = merge(a, b)
            b = _items.poll()
        }

        _items.add(a)
    }

    private fun merge(a: IMutableDictionary<K, E>, b: IMutableDictionary<K, E>): IMutableDictionary<K, E> {
        val big: IMutableDictionary<K, E>
        val small: IMutableDictionary<K, E>
        val continueToken = CancellableToken.continueToken
        // Merging the smaller dictionary into the larger keeps the work proportional to the
        // smaller count. For example, counts of 5 and 3 copy 3 entries, and on a tie b becomes the
        // target.
        if (a.count > b.count) {
            big = a
            small = b
        } else {
            big = b
            small = a
        }

        for ((k, v) in small) {
            // Once the token stops allowing work, the remaining entries are skipped, so big holds
            // only part of small.
            if (continueToken.canContinue()) {
                big.addOrUpdate(k, v, strategy)
            }
        }
        return big
    }

    fun getResult(): IMutableDictionary<K, E>? {
        require(_state == 0)
        _state = 1;
        // Returns null when no non-empty dictionary was ever submitted.
        var result = _items.poll()
        if (result != null) {
            var b = _items.poll()
            while (b != null) {
                result = merge(result, b)
                b = _items.poll()
            }
        }
        return result
    }
}
