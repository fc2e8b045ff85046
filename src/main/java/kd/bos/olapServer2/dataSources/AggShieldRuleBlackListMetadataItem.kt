/*
 * Describes a blacklist shield rule that lists dimension names, bound to JSON under "dimensions".
 * createBuilder checks the list against the cube's dimensions, then hands the names to an
 * AggShieldRuleBlackListBuilder.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Locale

import kd.bos.olapServer2.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.tools.Res

class AggShieldRuleBlackListMetadataItem(name: String) : AggShieldRuleMetadataItem(name) {
    constructor() : this("")

    @Suppress("PropertyName")
    @JsonProperty("dimensions")
    private var _dimensionList: MutableList<String>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var dimensionList: MutableList<String>
        get() = _dimensionList ?: mutableListOf<String>().also { _dimensionList = it }
        set(value) { _dimensionList = value }

    override fun createBuilder(cubeBuilder: CubeBuilder, cmd: MetadataCommandInfo): AggShieldRuleBuilder {
        val dimensionNames = dimensionList
        // 维度名称不能为空、不能重复（忽略大小写），且必须存在。
        if (dimensionNames.isEmpty()
            || dimensionNames.map { it.toUpperCase(Locale.ROOT) }.toSet().count() != dimensionNames.count()) {
            throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_2, cmd)
        }

        val dimensions = cubeBuilder.dimensions
        for (dimName in dimensionNames) {
            if (!dimensions.contains(dimName)) {
                throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_3, cubeBuilder.name, dimName, cmd)
            }
        }

        return AggShieldRuleBlackListBuilder().also {
            it.name = name
            it.items = dimensionNames.toTypedArray()
        }
    }
}
