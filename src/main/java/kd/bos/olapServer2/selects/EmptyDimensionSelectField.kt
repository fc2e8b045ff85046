/*
 * Placeholder dimension field for a reader with no rows: it reports its dimension's name and an
 * empty member array, and reading current throws NotSupportedException.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

class EmptyDimensionSelectField(override val dimension: Dimension) : IDimensionSelectField,
    IDimensionSelectFieldV1 {
    override val name: String get() {
        return dimension.name
    }

    override val current: Int
        get() = throw NotSupportedException()

    override val outMembers: Array<Member>
        get() = emptyArray()
}
