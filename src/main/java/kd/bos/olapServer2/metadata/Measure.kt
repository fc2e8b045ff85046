/*
 * Holds the metadata of one cube measure: nullability, data type, list flag and format string on
 * top of the shared component fields. Construction fails when the name fails validation, the
 * format is empty, or the global ID equals the null ID.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.tools.StringValidator

/**
 * 保存指标的元数据
 */
class Measure(
        xId: Int,
        name: String,
        aliases: Collection<String>,
        position: Int,
        globalID: UUID,
        val allowNull: Boolean,
        val dataType: OlapDataTypes,
        val isList: Boolean,
        val dataFormat: String)
    : ComponentMetadata(xId, name, aliases, position, globalID) {

    init {
        StringValidator.validate(name)
        require(dataFormat.length > 0)

        require(globalID != ComponentMetadata.null_ID)
        // A list measure must allow null, so isList true with allowNull false throws
        // IllegalArgumentException.
        if (isList) {
            require(allowNull)
        }
    }

    override fun toString(): String{
        return "Measure[$position]:$name (DataType=$dataType,IsList=$isList,AllowNull=$allowNull)"
    }
}
