/*
 * Keeps the member builders of one dimension and maintains their fixed numbers, global IDs and
 * name lookup. Deleted members stay in the list, so their numbers remain reserved, but name
 * matching and the name index skip them. repairFixedNumber must run before sortByFixedNumber,
 * because unset members sort as -1 and fail the check.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.NamedMap
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.tools.Res

class MemberBuilderCollection : MetadataBuilderCollection<MemberBuilder> {
    constructor(items: XObjectList) : super(items, { x -> MemberBuilder(x) })

    /**
     * Used in error text, reading the dimension name from the XObject that owns the list.
     */
    override val parentName: String
        get() = "Dimension[" + this.items.owner.getValue(DimensionBuilder.NAME_FIELD) as String + ']'

    override fun onAdding(name: String, newItem: MemberBuilder) {
        super.onAdding(name, newItem)
        // Every added member leaves with a non-zero global ID.
        newItem.repairGlobalID()
    }

    fun repairFixedNumber() {
        // Deleted members count toward the maximum, so their numbers are not reused. For example,
        // with members 0, unset, deleted 5 (-6) and unset, the maximum is 5 and the unset members
        // get 6 and 7 in list order.
        var maxNumber = -1
        this.forEach { member ->
            if (member.isSettableFixedNumber && maxNumber < member.originalFixedNumber) {
                maxNumber = member.originalFixedNumber
            }
        }
        for (i in 0 until size) {
            val member = this[i]

            if (!member.isSettableFixedNumber) {
                maxNumber++
                member.fixedNumber = maxNumber
            }
        }
    }

    /**
     * Renumbers by list position and overwrites any deletion mark, so deleted members become live
     * again.
     */
    fun resetFixedNumber() {
        for (i in 0 until size) {
            val member = this[i]
            member.fixedNumber = i
        }
    }

    fun repairGlobalID() {
        this.forEach { item -> item.repairGlobalID() }
    }

    fun sortByFixedNumber() {
        this.sortBy { member -> member.originalFixedNumber }

        for (i in 0 until size) {
            // After sorting, the numbers must be exactly 0 to size-1; a gap or a duplicate throws,
            // naming the member at the first bad position.
            if (this[i].originalFixedNumber != i)
                throw Res.getRuntimeException(
                    Res.MemberBuilderCollectionException_1,
                    parentName, i, this[i].name, this[i].originalFixedNumber)
        }
    }

    override fun isMe(item: MemberBuilder, name: String): Boolean {
        // Lets a new member reuse a deleted member's name.
        return super.isMe(item, name) && !item.isDeleted
    }

    override fun createNameIndexes(): NamedMap<MemberBuilder> {
        val nameIndexes = NamedMap<MemberBuilder>(this.size)
        this.forEach { member ->
            if (!member.isDeleted)
                nameIndexes.add(member)
        }
        return nameIndexes
    }

    fun from(source: MemberCollection) {
        // Deleted members are copied too, so their fixed numbers and deletion marks carry over.
        for (member in source.iteratorWithDeleted()) {
            this.add(MemberBuilder(member))
        }
    }
}
