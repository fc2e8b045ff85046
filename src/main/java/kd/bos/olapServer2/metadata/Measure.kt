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
        val AllowNull: Boolean,
        val DataType: OlapDataTypes,
        val IsList: Boolean,
        val DataFormat: String)
    : ComponentMetadata(xId, name, aliases, position, globalID) {

    init {
        StringValidator.validate(name)
        require(DataFormat.length > 0)

        require(globalID != ComponentMetadata.null_ID)
        if (IsList) {
            require(AllowNull)
        }
    }

    override fun toString(): String{
        return "Measure[$position]:$name (DataType=$DataType,IsList=$IsList,AllowNull=$AllowNull)"
    }
}
