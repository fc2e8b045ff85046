/*
 * Forwards dimension, current and outMembers to a wrapped field, so it can be used where either
 * dimension field interface is needed.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

class DimensionSelectFieldProxy(realField: IDimensionSelectField)
    : SelectFieldProxy<IDimensionSelectField>(realField), IDimensionSelectField,IDimensionSelectFieldV1 {
    override val dimension: Dimension
        get() = realField.dimension

    override val current: Int
        get() = realField.current

    /**
     * This cast throws ClassCastException if the wrapped field does not implement
     * IDimensionSelectFieldV1.
     */
    override val outMembers: Array<Member>
        get() = (realField as IDimensionSelectFieldV1).outMembers
}
