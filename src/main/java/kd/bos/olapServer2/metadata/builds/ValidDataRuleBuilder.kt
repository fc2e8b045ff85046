/*
 * Base for builders of valid-data rules, viewed over an XObject with a name and a type tag in
 * system fields 1051 and 1052. select prepares a builder for storage by stamping validRule.v1 on
 * its XObject, and from turns a ValidDataRule back into a builder. Jackson reads the same tag from
 * the type property. Subclasses turn the builder into a rule against a DimensionCollection and
 * check it against a Cube.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DefaultValidDataRule
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.ValidDataRule
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(
        value = DefaultValidDataRuleBuilder::class,
        name = "validRule.v1"
    )
)
abstract class ValidDataRuleBuilder(@JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {
    companion object {
        val NAME_FIELD: XField =
            XSystemFieldContainer.registerNotNullStringField("name", 1051)
        val TYPE_FIELD: XField =
            XSystemFieldContainer.registerNotNullStringField("type", 1052)

        private fun getType(obj: XObject): String {
            return obj.getValue(TYPE_FIELD) as String
        }

        private fun setType(obj: XObject, value: String) {
            obj.setValue(TYPE_FIELD, value)
        }

        fun select(builder: ValidDataRuleBuilder): XObject =
            if (builder is DefaultValidDataRuleBuilder) {
                // Stamping the tag on write keeps the stored record in step with the validRule.v1
                // subtype name used by Jackson.
                setType(builder.x, "validRule.v1")
                builder.x
            } else
                throw NotSupportedException()


        fun from(source: ValidDataRule): ValidDataRuleBuilder? {
            return when (source) {
                is DefaultValidDataRule -> {
                    DefaultValidDataRuleBuilder(source)
                }
                else -> {
                    // A rule that is not a DefaultValidDataRule gives no builder when its xId is
                    // negative. With an xId of zero or more it cannot be converted and throws.
                    if (source.xId < 0) null else throw NotSupportedException()
                }
            }
        }
    }

    abstract fun build(dimensions: DimensionCollection): ValidDataRule
    abstract fun validate(cube: Cube)
    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) = x.setValue(NAME_FIELD, value)
}
