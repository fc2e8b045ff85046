/*
 * One partition, with its position, its key and the member it fixes for each dimension.
 */
package kd.bos.olapServer2.metadata

interface IPartitionItem {
    val position: Int
    val key: String

    fun getFixedMember(dimension: Dimension): Member
}
