/*
 * Wraps a DimensionFilter as metadata with the id xId, keeping its dimension and members and
 * freezing the source filter during construction.
 */
package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.metadata.AbstractMetadata
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.JsonHelper

class XDimensionFilter(xId: Int, filter: DimensionFilter) : AbstractMetadata(xId) {
    val dimension: Dimension = filter.dimension
    val members: Collection<Member> = filter.members

    init {
        // Runs after the two properties above have been read, because Kotlin runs initializers and
        // init blocks in declaration order.
        filter.freeze();
    }


    fun toDimensionFilter(): DimensionFilter {
        return DimensionFilter(dimension, members);
    }

    fun toTypedArray(): Array<Member> {
        return members.toTypedArray();
    }

    override fun toString(): String {
        return "{dimension:" + dimension.name +
                ",members:" + JsonHelper.mapper.writeValueAsString(members.map {
            it.name
        }.toTypedArray()) + " }";
    }
}
