/*
 * Maps between stored XObject records, partition metadata and the concrete partition builder type,
 * keyed on a type tag held in a system string field. The two select functions convert in both
 * directions: reading dispatches on the tag, and writing stamps the tag before handing back the
 * builder's XObject. Jackson uses the same tag through the property named type when it serializes
 * the builder polymorphically. Only the dimensionPartition.v1 tag and DimensionPartitionBuilder
 * are handled, and any other tag or builder throws.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.EmptyCubePartitionMetadata
import kd.bos.olapServer2.metadata.ICubePartitionMetadata
import kd.bos.olapServer2.metadata.PartitionMetadata
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(
        value = DimensionPartitionBuilder::class,
        name = "dimensionPartition.v1"
    )
)
abstract class PartitionBuilder(@JsonIgnore val x: XObject) {
    companion object {
        /**
         * Registered as system field 251, and getType casts its value straight to String.
         */
        val TYPE_FIELD: XField =
            XSystemFieldContainer.registerNotNullStringField("type", 251)
        private fun getType(obj: XObject): String {
            return obj.getValue(TYPE_FIELD) as String
        }

        private fun setType(obj: XObject, value: String) {
            obj.setValue(TYPE_FIELD, value)
        }

        fun select(xObj: XObject?): PartitionBuilder? {
            return if (xObj == null)
                null
            else if (getType(xObj) == "dimensionPartition.v1")
                DimensionPartitionBuilder(xObj)
            else
                throw Res.getNotSupportedException(Res.CommonException_10, Version.currentVersion.toString())
        }

        fun select(builder: PartitionBuilder?): XObject? {
            return if (builder == null)
                null
            else if (builder is DimensionPartitionBuilder) {
                // The tag is written just before the XObject is returned, so a record saved
                // through this path carries the tag that select(XObject) checks when it is read
                // back.
                setType(builder.x, "dimensionPartition.v1")
                builder.x
            } else
                throw NotSupportedException()
        }

        fun from(source: ICubePartitionMetadata): PartitionBuilder? {
            // An empty partition maps to no builder, matching the null results of both select
            // functions.
            return when (source) {
                is EmptyCubePartitionMetadata -> null
                is PartitionMetadata -> {
                    DimensionPartitionBuilder(source)
                }
                else -> {
                    throw NotSupportedException()
                }
            }
        }
    }
}
