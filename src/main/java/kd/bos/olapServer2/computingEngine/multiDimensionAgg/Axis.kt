/*
 * Holds, for one dimension, a list of aggregation units and a filter of fixed members, which check
 * validates and freezes.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.Res

//部分维度的轴
class Axis(val dimension: Dimension) {
    private val _units = ArrayList<MultiDimensionAggUnit>()
    private val _fixedMembers = DimensionFilter(dimension)

    val units: List<MultiDimensionAggUnit>
        get() = _units

    val fixedMembers: Collection<Member>
        get() = _fixedMembers.members

    fun add(unit: MultiDimensionAggUnit) {
        _units.add(unit)
    }

    /**
     * Goes straight into the filter's member collection, which fixedMembers exposes.
     */
    fun add(fixedMember: Member) {
        _fixedMembers.members.add(fixedMember);
    }

    /**
     * Throws if no unit was added; otherwise it checks each unit and then freezes the fixed-member
     * filter.
     */
    fun check() {
        if (_units.isEmpty()) {
            throw Res.getNotSupportedException(Res.AxisException_1)
        }

        _units.forEach { it.check() }
        _fixedMembers.freeze()
    }

    override fun toString(): String {
        return "$dimension:$units"
    }
}
