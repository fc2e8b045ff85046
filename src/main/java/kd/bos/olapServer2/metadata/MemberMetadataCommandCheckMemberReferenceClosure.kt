/*
 * Function object that maps a member to its name, as a CharSequence.
 */
package kd.bos.olapServer2.metadata

internal object MemberMetadataCommandCheckMemberReferenceClosure : (Member) -> CharSequence
{
	override fun invoke(it: Member): CharSequence
	{
		return it.name
	}
}
