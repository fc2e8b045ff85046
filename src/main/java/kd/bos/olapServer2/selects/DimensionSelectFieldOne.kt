/*
 * Dimension select field in which every row holds the same member. current returns that member's
 * position, and outMembers holds the single member found again in the dimension by that position.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

class DimensionSelectFieldOne(override val dimension: Dimension,
									   member: Member
) : IDimensionSelectFieldV1 {
	private val position: Int = member.position

	override val name: String
		get() = dimension.name

	override val current: Int
		get() = position

	override val outMembers: Array<Member>
		get() = arrayOf(dimension.members[position])
}
