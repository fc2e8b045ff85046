/*
 * Views a name/value pair of strings stored in an XObject through two registered system fields. An
 * instance can be created empty, from a name and a value, or copied from a PropertyValueItem.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.PropertyValueItem
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class PropertyValueBuilder(@JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {
    companion object {
        val NAME_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("name", 551)
        val VALUE_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("value", 552)
    }

    constructor() : this(XObject())

    constructor(name: String, value: String) : this() {
        this.name = name
        this.value = value
    }

    @JsonIgnore
    constructor(source: PropertyValueItem) : this() {
        // Both setters run inside XObject.loading, which is also given the source's xId.
        // PropertyValueBuilderCollection.build later reads x.id back into each PropertyValueItem.
        XObject.loading(x, source.xId) {
            name = source.name
            value = source.value
        }
    }

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) = x.setValue(NAME_FIELD, value)

    var value: String
        get() = x.getValue(VALUE_FIELD) as String
        set(value) = x.setValue(VALUE_FIELD, value)
}
