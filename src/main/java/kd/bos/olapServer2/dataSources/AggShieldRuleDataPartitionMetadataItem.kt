/*
 * Holds a data-partition shield rule built from a list of past period names. createBuilder runs
 * its checks in a fixed order: dimensions first, then the list as a whole, then each member. It
 * throws on the first failure, so only a fully valid list reaches the
 * AggShieldRuleDataPartitionBuilder.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Locale

import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.tools.Res

class AggShieldRuleDataPartitionMetadataItem @JsonCreator constructor(
        @JsonProperty("name")
        name : String,
        @JsonProperty("pastPeriods")
        var pastPeriods: MutableList<String>
) : AggShieldRuleMetadataItem(name) {
    override fun createBuilder(cubeBuilder: CubeBuilder, cmd: MetadataCommandInfo): AggShieldRuleBuilder {
        // 没有年、期间维度则不支持
        val dimensions = cubeBuilder.dimensions
        // The member lookup below indexes dimensions["Period"] directly, so this check must run
        // before it.
        if (!dimensions.contains("Year") || !dimensions.contains("Period")) {
            throw Res.getNotSupportedException(Res.AggShieldRuleDataPartitionMetadataItemException_1, cmd)
        }

        // 过去期间不能为空、不能重复（忽略大小写）。
        val pastPeriodNames = pastPeriods
        if (pastPeriodNames.isEmpty()
            || pastPeriodNames.map { it.toUpperCase(Locale.ROOT) }.toSet().count() != pastPeriodNames.count()) {
            throw Res.getNotSupportedException(Res.AggShieldRuleDataPartitionMetadataItemException_2, cmd)
        }

        // 所有期间成员名称必须存在，且不能是动态计算。
        val periodMembers = cubeBuilder.dimensions["Period"].members
        for (periodName in pastPeriodNames) {
            // The contains test comes before the indexed lookup, so storageType is read only for a
            // member that exists; the offending period name is passed to the exception.
            if (!periodMembers.contains(periodName)) {
                throw Res.getNotSupportedException(Res.AggShieldRuleDataPartitionMetadataItemException_3, cmd, periodName)
            } else if (periodMembers[periodName].storageType.isDynamicCalc) {
                throw Res.getNotSupportedException(Res.AggShieldRuleDataPartitionMetadataItemException_4, cmd, periodName)
            }
        }

        return AggShieldRuleDataPartitionBuilder(name).also {
            it.pastPeriods = pastPeriodNames.toTypedArray()
        }
    }
}
