/*
 * Orders values that are Pairs by their first element, cast to Int.
 */
package kd.bos.olapServer2.replication

import java.util.Comparator

class BackupUtilClosure<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return compareValues((a as Pair<*, *>).first as Int, (b as Pair<*, *>).first as Int)
    }
}
