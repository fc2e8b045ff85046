/*
 * Dimension field fixed to one member position given at construction; each read of outMembers
 * builds a new array of all the dimension's members.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

class FixedDimensionSelectField(override val dimension: Dimension, override val current: Int) : IDimensionSelectField, IDimensionSelectFieldV1 {
    override val name: String get() {
        return dimension.name
    }

    override val outMembers: Array<Member> get()=dimension.members.toMutableList().toTypedArray()
}
