/*
 * Partition item with no content: reading its position or key, or asking for a fixed member,
 * throws NotSupportedException.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.NotSupportedException

internal object EmptyPartitionItem : IPartitionItem {
    override val position: Int
        get() = throw NotSupportedException()

    override val key: String
        get() = throw NotSupportedException()

    override fun getFixedMember(dimension: Dimension): Member {
        throw NotSupportedException()
    }

}
