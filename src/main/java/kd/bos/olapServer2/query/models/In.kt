/*
 * Builds a DimensionFilter and adds each vararg member to its set, while the filter is still
 * unfrozen.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/**
 * 维度的值在给定成员中：dimension in (members)
 */
class In(dimension: Dimension, vararg members: Member) : DimensionFilter(dimension) {
    init {
        for (member in members) {
            this.members.add(member)
        }
    }
}
