/*
 * Builds a dimension whose members are made from builder entries by tempBuild, with each member
 * bound to this dimension.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.metadata.builds.MemberBuilderCollection

class TDimension(
    xId: Int,
    Name: String,
    aliases: Collection<String>,
    Position: Int,
    globalID: UUID,
    AllowNull: Boolean,
    ContinuousData: Boolean,
    DataFormat: String,
    IndexFormat: String,
    defaultMemberName: String?,
    builderMembers: MemberBuilderCollection
) : Dimension(xId, Name, aliases, Position, globalID, AllowNull, ContinuousData, DataFormat, IndexFormat) {
    override val members: MemberCollection = MemberCollection(Array(builderMembers.size) { builderMembers[it].tempBuild(this) }, this)
    override val memberCount: Int
        get() = members.realCount
    /**
     * An empty or null default name yields no default. The lookup relies on members being
     * initialized first, because Kotlin runs property initializers in declaration order.
     */
    override val defaultMember: Member? = if (defaultMemberName != null && defaultMemberName.isNotEmpty()) members[defaultMemberName] else null
}
