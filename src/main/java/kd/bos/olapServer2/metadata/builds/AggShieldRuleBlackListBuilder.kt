/*
 * Builds black-list aggregation shield rules, which hold the names of the dimensions to shield.
 * The names are kept as one JSON array string in the XObject, and build() turns them into a
 * BlackList against a DimensionCollection.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.BlackList
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class AggShieldRuleBlackListBuilder(x: XObject) : AggShieldRuleBuilder(x) {

    companion object {
        val ITEMS_FIELD = XSystemFieldContainer.registerStringField("items", 401)
    }

    @JsonCreator
    constructor() : this(XObject()) {
        // Tags the XObject with the blackList.v1 type so that AggShieldRuleBuilder.select can map
        // it back to this class.
        select(this)
    }

    @JsonIgnore
    constructor(name: String) : this() {
        this.name = name
    }

    constructor(source: BlackList) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            name = source.name
            // Only dimension names are kept here; build() looks them up again in the dimensions it
            // is given.
            items = source.shieldDimensions.map { it.name }.toTypedArray()
        }
    }

    /**
     * Each get parses the stored JSON anew, such as ["a","b"], so changing the returned array
     * leaves the stored value unchanged; assign a new array to store a change.
     */
    var items: Array<String>
        get() {
            val str = x.getValue(ITEMS_FIELD) as String
            return JsonHelper.mapper.readValue(str, Array<String>::class.java)
        }
        set(value) {
            x.setValue(ITEMS_FIELD, JsonHelper.mapper.writeValueAsString(value))
        }

    override fun build(dimensions: DimensionCollection) : AggShieldRule {
        // An empty name list is rejected with the exception from Res.getNotSupportedException
        // before any dimension lookup.
        if (items.isEmpty()) throw Res.getNotSupportedException(Res.AggShieldRuleBlackListBuilderException_1, name)

        return BlackList.buildBlackList(x.id, name, items, dimensions)
    }
}
