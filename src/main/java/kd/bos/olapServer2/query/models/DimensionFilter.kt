/*
 * Restricts one dimension to a set of members held in a RoaringBitmapFilterMemberCollection built
 * over that dimension's members. The public constructors always start unfrozen; the private one
 * lets clone carry over the frozen state. match converts the row's key for this dimension into a
 * Member and tests membership. Freezing reaches the member set too, so a frozen filter's members
 * cannot change.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/**
 * 维度过滤器：维度的值在成员集合 [members] 中
 */
open class DimensionFilter private constructor(
        val dimension: Dimension,
        val members: RoaringBitmapFilterMemberCollection,
        isFrozen: Boolean) : Filter(isFrozen) {

    /**
     * Starts with an empty, unfrozen member set over the dimension's members.
     */
    constructor(dimension: Dimension) : this(dimension, RoaringBitmapFilterMemberCollection(dimension.members), false)

    /**
     * Members are added after the primary constructor runs, while the filter is still unfrozen.
     */
    constructor(dimension: Dimension, members: Collection<Member>) : this(dimension) {
        this.members.addAll(members)
    }

    override val hasChildren: Boolean
        get() = false

    override val children: Iterator<Filter>
        get() {
            // This is a leaf filter; callers must check hasChildren before asking for children.
            throw NotSupportedException()
        }

    override fun freeze() {
        // The members are frozen before the filter itself.
        members.freeze()
        super.freeze()
    }

    /**
     * 复制过滤器（没有父级），保持冻结状态；冻结时共用成员集合
     */
    fun clone(): DimensionFilter {
        return DimensionFilter(dimension, members.clone(), isFrozen)
    }

    /**
     * 复制出未冻结的过滤器，成员集合可修改
     */
    fun cloneWithoutFrozen(): DimensionFilter {
        return DimensionFilter(dimension, members.cloneWithoutFrozen(), false)
    }

    /**
     * 只有一个成员时返回该成员，否则返回null
     */
    fun onlyOneMember(): Member? {
        // Returns null both when the set is empty and when it holds two or more members.
        return if (members.size == 1) members.first() else null
    }

    fun toTypedArray(): Array<Member> {
        return members.toTypedArray()
    }

    override fun match(keys: IDimensionKeys): Boolean {
        // The key at the dimension's position is a fixed number, and it is resolved through the
        // dimension's member list before the membership test.
        val member = dimension.members.getMemberByFixedNumber(keys[dimension.position])
        return members.contains(member)
    }

    override fun toString(): String {
        return "${dimension.name} in $members"
    }
}
