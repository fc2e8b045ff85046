/*
 * Function object that maps a dimension to its name, as a CharSequence.
 */
package kd.bos.olapServer2.metadata

internal object MemberMetadataCommandGetTenOfNotNullDataOfDropMembersHeaderClosure : (Dimension) -> CharSequence
{
	override fun invoke(it: Dimension): CharSequence
	{
		return it.name
	}
}
