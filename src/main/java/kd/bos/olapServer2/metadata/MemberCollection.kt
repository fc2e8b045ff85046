/*
 * Holds one dimension's members in fixed-number order. Deleted members keep their slot but stay
 * hidden: get by index throws on them, and iteration, names, the name map and the UUID map all
 * leave them out. init checks the fixed numbering and UUID uniqueness once, at construction.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.tools.Res

/**
 * Member 集合
 *
 * [parent] 所属维度
 */
class MemberCollection(members: Array<Member>, private val parent: Dimension)
	: ArrayMetadataCollection<Member>(members, buildNamedMap(members))
{
	/**
	 * Filled only in init from the filtered iteration, so UUID lookups never return a deleted
	 * member.
	 */
	private val uuid2MemberMap = HashMap<UUID, Member>()

	/**
	 * 实际成员数，不包括删除的成员。range: [0, [nextUnusedPosition]]
	 */
	val realCount: Int

	init
	{
		// Each member's originalFixedNumber must equal its position, else
		// IllegalArgumentException; e.g. the member at index 2 with fixed number 3 throws. The
		// predicate otherwise keeps every member, so the count is the whole array minus the
		// deleted ones.
		realCount = members.filterIndexed { i, _ ->
			if (members[i].originalFixedNumber == i)
				true
			else
				throw IllegalArgumentException("member[$i].originalFixedNumber = ${members[i].originalFixedNumber}")
		}.count {
			!it.isDeleted
		}

		// 只检查未删除的成员（通过本集合的迭代器）
		val dupMembers = filter {
			// put returns the earlier member when the UUID is already present, so the second and
			// later occurrences are collected and the map keeps the last one.
			uuid2MemberMap.put(it.globalID, it) != null
		}
		if (dupMembers.any())
		{
			val member = dupMembers.first()
			throw Res.getRuntimeException(Res.MemberCollectionException_1, member.name, member.globalID)
		}
	}

	/**
	 * 下一个未被使用的位置
	 */
	val nextUnusedPosition: Int
		get() = count

	/**
	 * 语义不明确，改用 [realCount] or [nextUnusedPosition]
	 */
	@Deprecated("语义不明确", ReplaceWith("realCount or nextUnusedPosition"))
	override val count: Int
		get() = super.count

	override fun get(index: Int): Member
	{
		val member = super.get(index)
		// Deleted slots stay in place so the fixed numbers do not shift; reading one by index is
		// treated as an error.
		if (member.isDeleted)
			throw RuntimeException("Accidental access to deleted member: ${member.name}[${member.originalFixedNumber}]. ")
		return member
	}

	fun getMemberByFixedNumber(fixedNumber: Int): Member
	{
		// Unlike get(index), this also returns deleted members. It relies on init having matched
		// each fixed number to its index.
		return super.get(fixedNumber)
	}

	/**
	 * 只从当前 [Member] 集中获取指定的成员。
	 * 当前集中没有此成员，不去其它 [Dimension] 找。
	 */
	operator fun get(uuid: UUID): Member
	{
		return uuid2MemberMap[uuid] ?: throw Res.getRuntimeException(Res.MemberCollectionException_2, uuid)
	}

	fun tryGet(uuid: UUID): Member?
	{
		// Nullable counterpart of get(uuid).
		return uuid2MemberMap[uuid]
	}

	override fun getParentName(): String
		= "Dimension[${parent.name}]"

	/**
	 * Includes deleted members, unlike iterator().
	 */
	fun iteratorWithDeleted() = elements.iterator()

	/**
	 * Overridden because the base iterator calls get(index), which would throw at the first
	 * deleted member.
	 */
	override fun iterator(): Iterator<Member>
	{
		return sequence {
			for (item in elements)
			{
				if (!item.isDeleted)
					yield(item)
			}
		}.iterator()
	}

	override val names: Iterator<String> get()
	{
		return sequence<String> {
			for (item in elements)
			{
				if (!item.isDeleted)
					yield(item.name)
			}
		}.iterator()
	}

	companion object
	{
		// Only non-deleted members enter the name map, matching the filtered iterator and names.
		private fun buildNamedMap(members: Array<Member>): NamedMap<Member>
		{
			val map = NamedMap<Member>(members.size)
			members.forEach {
				if (!it.isDeleted)
					map.add(it)
			}
			return map
		}
	}
}
