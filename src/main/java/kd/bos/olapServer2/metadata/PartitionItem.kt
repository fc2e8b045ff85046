/*
 * Partition holding fixed members for a consecutive run of dimension positions.
 */
package kd.bos.olapServer2.metadata

class PartitionItem(
		override val position: Int,
		override val key: String,
		private val fixedMemberStartDimensionPosition: Int,
		private val fixedMembers: Array<Member>
) : IPartitionItem {
	override fun getFixedMember(dimension: Dimension): Member {
		// For example, a start of 2 with three members accepts positions 2 to 4, and position 3
		// reads index 1.
		require(fixedMemberStartDimensionPosition <= dimension.position && dimension.position < fixedMemberStartDimensionPosition + fixedMembers.size)
		return fixedMembers[dimension.position - fixedMemberStartDimensionPosition]
	}
}
