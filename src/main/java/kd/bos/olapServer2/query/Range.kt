/*
 * A run of count positions that begins at start, so Range(10, 5) ends at last = 14.
 */
package kd.bos.olapServer2.query

class Range(val start: Long, val count: Long) {
    val last: Long
        inline get() = start + count - 1

    val isEmpty
        inline get() = count == 0L

    companion object {
        val empty = Range(0, 0);
    }
}
