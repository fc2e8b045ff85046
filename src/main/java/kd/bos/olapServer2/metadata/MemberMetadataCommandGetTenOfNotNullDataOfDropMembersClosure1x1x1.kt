/*
 * Function object that turns a dimension select field into the name of the member at its current
 * position in that dimension's members.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.selects.IDimensionSelectField

internal object MemberMetadataCommandGetTenOfNotNullDataOfDropMembersClosure1x1x1 : (IDimensionSelectField) -> CharSequence
{
	override fun invoke(it: IDimensionSelectField): CharSequence
	{
		return it.dimension.members[it.current].name
	}
}
