package kd.bos.olapServer2.server

import kd.bos.olapServer2.metadata.Member

/**
 * Maps a member to a one-entry map holding its name under the key "name".
 */
internal object OlapServerGetMembersClosure : (Member) -> Map<String, String> {

     public override fun invoke(member: Member): Map<String, String> = mapOf("name" to member.name)

}
