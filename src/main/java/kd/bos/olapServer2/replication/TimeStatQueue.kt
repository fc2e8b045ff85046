/*
 * Records how long each page takes, using a ring of 1024*1024 slots indexed by the page's offset
 * from first in steps of 8192. setBegin and setEnd stamp a slot with System.nanoTime, and
 * getTimeStat reports elapsed milliseconds per page. Pages below first are ignored, and later
 * pages overwrite older ones that share a slot.
 */
package kd.bos.olapServer2.replication

class TimeStatQueue(private val first:Long) {
    private val queue = Array<TimeStatNode>(capacity) { TimeStatNode(0,0) }
    private var last  = first

    companion object {
        private const val capacity = 1024 * 1024
    }

    fun setBegin(page:Long) {
        if (page < first) {
            return
        }
        // With first 0, page 16384 maps to slot 2, while page 8192*1048576 wraps back to slot 0.
        val index = ((page - first) / 8192) % capacity
        queue[index.toInt()].begin = System.nanoTime()
    }
    fun setEnd(page: Long) {
        if (page < first) {
            return
        }
        val index = ((page - first) / 8192) % capacity
        queue[index.toInt()].end = System.nanoTime()
        last = page
    }

    fun getTimeStat() : ArrayList<Pair<Long, Long>> {
        val newLast = last
        var startDisplay = first
        val displayCapacity = capacity - 16 * 1024L
        // Only the last (capacity - 16384) pages up to last are reported, so the scan starts no
        // earlier than that window.
        if (first < last - (displayCapacity * 8192))
            startDisplay = last - (displayCapacity * 8192)
        val ret = arrayListOf<Pair<Long,Long>>()
        for (i in startDisplay..newLast step 8192L) {
            val index = ((i - first) / 8192) % capacity
            // Slots not stamped at both ends are skipped. A negative difference, as when begin was
            // restamped after end, is dropped.
            if (queue[index.toInt()].begin != 0L && queue[index.toInt()].end != 0L) {
                val diff = (queue[index.toInt()].end - queue[index.toInt()].begin) / (1000 * 1000)
                if (diff >= 0) {
                    ret.add(Pair(i,diff))
                }
            }
        }
        return ret
    }
}
