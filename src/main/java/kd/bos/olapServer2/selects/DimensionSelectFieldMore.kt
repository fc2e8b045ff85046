/*
 * Dimension select field for a fixed set of members, each with a per-row boolean bitmap. The
 * current member is the first whose bitmap is set at the current row.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IImmutableListBoolean
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.tools.Res

class DimensionSelectFieldMore(override val dimension: Dimension,
										private val bitmaps: Array<IImmutableListBoolean>,
										private val members: Array<Member>,
										private val rowIndexItr: IRowIndexIterator
) : IDimensionSelectFieldV1 {

	init {
		// At least two members are required, and each member pairs with the bitmap at the same
		// index.
		require(bitmaps.size > 1)
		require(bitmaps.size == members.size)
	}

	override val name: String
		get() = dimension.name

	override val current: Int
		get() {
			val rowIndex = rowIndexItr.current
			// Members are checked in array order, so when several bitmaps are set the earliest
			// wins. When none is set, a runtime exception carrying the row index is thrown.
			for (i in bitmaps.indices) {
				if (bitmaps[i][rowIndex]) return members[i].position
			}

			throw Res.getRuntimeException(Res.CommonException_6, rowIndex)
		}

	override val outMembers: Array<Member>
		get() = this.members
}
