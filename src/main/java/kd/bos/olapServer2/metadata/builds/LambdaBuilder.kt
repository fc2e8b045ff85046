/*
 * Maps lambda definitions between XObject storage and builder instances, keyed by a type string
 * stored in the object. Reading goes through select(XObject), which turns the tag aggLambda into
 * an AggLambdaBuilder. Writing goes through select(LambdaBuilder), which stamps that tag before
 * returning the backing object. Jackson reads the same type property to choose the subtype.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.Res.getNotSupportedException

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes(
        JsonSubTypes.Type(name = "aggLambda", value = AggLambdaBuilder::class))
abstract class LambdaBuilder(@JsonIgnore val x: XObject) {
    companion object {
        val TYPE_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("type", 201)

        /**
         * A direct String cast, since TYPE_FIELD is registered as not-null.
         */
        private fun getType(xObj: XObject) = xObj.getValue(TYPE_FIELD) as String
        private fun setType(xObj: XObject, value: String) {
            xObj.setValue(TYPE_FIELD, value)
        }

        /**
         * Null in gives null out; any tag other than aggLambda raises a not-supported exception
         * that carries the current version text.
         */
        fun select(xObj: XObject?): LambdaBuilder? {
            if (null == xObj) {
                return null
            }
            val type = getType(xObj)
            if (type == "aggLambda") {
                return AggLambdaBuilder(xObj)
            }
            throw Res.CommonException_10.getNotSupportedException(Version.currentVersion.toString())
        }

        fun select(builder: LambdaBuilder?): XObject? {
            if (null == builder) {
                return null
            }
            if (builder is AggLambdaBuilder) {
                // The object is tagged before it is handed out, so a later select(XObject) can
                // recover the subtype.
                setType(builder.x, "aggLambda")
                return builder.x
            }
            throw NotSupportedException()
        }

        /**
         * Wraps any non-null aggregation unit as an AggLambdaBuilder; null yields null.
         */
        fun from(source: MultiDimensionAggUnit?): LambdaBuilder? {
            if (null == source) {
                return null
            }
            return AggLambdaBuilder(source)
        }
    }
}
