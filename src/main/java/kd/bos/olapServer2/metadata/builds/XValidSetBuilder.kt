/*
 * Wraps an XObject as an editable view of a valid set, storing its filter items in a registered
 * list field. It can be filled from an existing XValidSet and turned back into one. The secondary
 * constructor copies the source's id and each filter into builders inside XObject.loading. build
 * then resolves every builder against a DimensionCollection.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer2.dataSources.XDimensionFilterCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.XValidSet
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectViewList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class XValidSetBuilder(@JsonIgnore override val x: XObject) : IXObjectView {

    /**
     * Created on first access. The unchecked cast throws if the field does not hold an
     * XObjectList.
     */
    val filterItems: XDimensionFilterBuilderCollection by lazy {
        XDimensionFilterBuilderCollection(x.getValue(FILTERITEMS_FIELD) as XObjectList)
    }

    @JsonCreator
    constructor() : this(XObject())

    constructor(source: XValidSet) : this(XObject()) {
        XObject.loading(x, source.xId) {
            filterItems.from(source.filterItems)
        }
    }

    /**
     * The id comes from the backing XObject, and filters are built in list order, so the resulting
     * array keeps the builders' order.
     */
    fun build(dimension: DimensionCollection): XValidSet {
        return XValidSet(x.id
            , XDimensionFilterCollection(filterItems.map { it.build(dimension) }.toTypedArray()))
    }

    class XDimensionFilterBuilderCollection(items: XObjectList)
        : XObjectViewList<XDimensionFilterBuilder>(items, { XDimensionFilterBuilder(it) }) {

        // Appends one builder per source filter without clearing existing items, so calling it
        // twice duplicates them.
        fun from(source: XDimensionFilterCollection) {
            for (xDimensionFilter in source) {
                add(XDimensionFilterBuilder(xDimensionFilter))
            }
        }

    }

    companion object {
        val FILTERITEMS_FIELD = XSystemFieldContainer.registerXObjectListField("filterItems", 1201)
    }

}
