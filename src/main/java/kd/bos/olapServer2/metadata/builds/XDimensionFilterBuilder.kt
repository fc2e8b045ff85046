/*
 * Stores a dimension filter in an XObject as a dimension name plus a JSON array of member global
 * ids, and rebuilds the live filter from them. The source constructor flattens an XDimensionFilter
 * into these strings, and build resolves them again against a DimensionCollection while keeping
 * the XObject's id.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.UUID
import kd.bos.olapServer2.dataSources.XDimensionFilter
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.JsonHelper

class XDimensionFilterBuilder(@JsonIgnore override val x: XObject) : IXObjectView {
    companion object {
        val DIMENSION_FIELD: XField =
            XSystemFieldContainer.registerNotNullStringField("dimension", 1101)
        val MEMBERS_FIELD: XField =
            XSystemFieldContainer.registerNotNullStringField("members", 1102)
    }

    @JsonCreator
    constructor() : this(XObject())

    constructor(source: XDimensionFilter) : this(XObject()) {
        XObject.loading(x, source.xId) {
            dimension = source.dimension.name
            // Two members are stored as a single JSON string holding an array of their two global
            // ids.
            members = source.members.map {
                it.globalID.toString()
            }.toTypedArray()
        }
    }

    var dimension: String
        get() = x.getValue(DIMENSION_FIELD) as String
        set(value) = x.setValue(DIMENSION_FIELD, value)

    // member global ids, stored as a JSON array
    var members: Array<String>
        get() = (x.getValue(MEMBERS_FIELD) as String).let {
            // Each read parses the JSON text again and returns a new array, so changing its
            // elements does not update the stored field. Only assigning a whole array writes back.
            JsonHelper.mapper.readValue(it, Array<String>::class.java)
        }
        set(value) = x.setValue(MEMBERS_FIELD, JsonHelper.mapper.writeValueAsString(value))

    fun build(dims: DimensionCollection): XDimensionFilter {
        val dimension = dims[dimension]
        val filter = DimensionFilter(dimension)

        members.forEach {
            // Each stored id must parse as a UUID, because UUID.fromString throws on malformed
            // text.
            filter.members.add(dimension.members[UUID.fromString(it)])
        }
        return XDimensionFilter(x.id, filter)
    }
}
