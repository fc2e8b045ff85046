/*
 * Mutable pair of start and end timestamps for one page, filled in by TimeStatQueue.
 */
package kd.bos.olapServer2.replication

data class TimeStatNode(
        var begin:Long,
        var end:Long
)
