/*
 * Dimension select field backed by a per-row list of member positions; the iterator's current row
 * index picks the position.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.IRowIndexIterator

class DimensionSelectField(
	private val dimensionName:String
	, override val dimension: Dimension
	, private val list: IImmutableListInt
	, private val rowIndexItr: IRowIndexIterator
) : IDimensionSelectFieldV1{
	override val name: String
		get() = dimensionName

	override val current: Int get() = list[rowIndexItr.current]

	/**
	 * Exposes every member of the dimension in list order, building a new array on each call.
	 */
	override val outMembers: Array<Member>
			get() = dimension.members.toList().toTypedArray()
}
