/*
 * Dimension whose member collection and default member are both built during construction, with a
 * member count supplied by the caller.
 */
package kd.bos.olapServer2.metadata.xBuilds

import java.util.UUID

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection

class XDimension(
        xId: Int,
        name: String,
        aliases: Collection<String>,
        position: Int,
        globalID: UUID,
        allowNull: Boolean,
        continuousData: Boolean,
        dataFormat:String,
        indexFormat: String,
        defaultMemberName: String?,
        override val memberCount: Int,
        membersCreator: (Dimension) -> MemberCollection
) : Dimension(xId, name, aliases, position, globalID, allowNull, continuousData, dataFormat, indexFormat) {


    /**
     * membersCreator receives this dimension before construction finishes. The line must stay
     * above defaultMember, because properties initialize in order and the next line reads members.
     */
    override val members = membersCreator(this)

    /**
     * A null or empty name gives no default member. Otherwise the member is looked up by name in
     * members.
     */
    override val defaultMember: Member? = if (defaultMemberName.isNullOrEmpty()) null else this.members.get(defaultMemberName!!)
}
