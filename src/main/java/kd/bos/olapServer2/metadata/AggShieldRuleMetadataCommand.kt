/*
 * Applies create, drop or repair commands for aggregation shield rules to one cube's metadata.
 * execute checks the owner name, takes the cube name from the first element of the validated list,
 * opens a writer context and sends the action to one handler. It then saves the context and tells
 * the workspace that metadata changed. Each handler walks the command items in order, and any item
 * that is not an AggShieldRuleMetadataItem throws. Any throw leaves the use block before save, so
 * neither save nor onMetadataUpdated runs.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.AggShieldRuleBlackListMetadataItem
import kd.bos.olapServer2.dataSources.AggShieldRuleDataPartitionMetadataItem
import kd.bos.olapServer2.dataSources.AggShieldRuleMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class AggShieldRuleMetadataCommand(private val metadataCommandInfo: MetadataCommandInfo, private val cubeWorkspace: CubeWorkspace) {
    fun execute(): CellSet? {
        require(metadataCommandInfo.metadataType == MetadataTypes.AggShieldRule)
        val list = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metadataCommandInfo.ownerUniqueName, MetadataTypes.AggShieldRule)
        val cubeName = list[0]
        // The writer context is closed by use on both normal exit and a throw, and save is only
        // reached once the selected handler has finished every item.
        cubeWorkspace.metadataStorage.createWriterContext().use {
            val cubeBuilder = it.cubeBuilder
            when (metadataCommandInfo.action) {
                CommandTypes.create -> createAggShieldRule(cubeBuilder, cubeName);
                CommandTypes.drop -> dropAggShieldRule(cubeBuilder, cubeName);
                CommandTypes.repair -> repairAggShieldRule(cubeBuilder, cubeName);
                else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCommandInfo.action)
            }
            it.save()
        }
        cubeWorkspace.onMetadataUpdated()
        // The command changes metadata only and produces no cell set, so the caller always gets
        // null.
        return null;
    }

    private fun createAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {
        for (item in metadataCommandInfo.items)
            if (item is AggShieldRuleMetadataItem) {
                cubeBuilder.aggShieldRules.add(createAggShieldRuleBuilder(cubeName, cubeBuilder, item))
            } else {
                throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_4, metadataCommandInfo);
            }
    }

    private fun createAggShieldRuleBuilder(cubeName: String, cubeBuilder: CubeBuilder, item: AggShieldRuleMetadataItem): AggShieldRuleBuilder {
        val ruleName = item.name;
        StringValidator.validate(ruleName);
        // Names must be unique in the cube, so a second create with the same name throws instead
        // of replacing the rule.
        if (cubeBuilder.aggShieldRules.contains(ruleName)) {// 已存在
            throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_1, cubeName, ruleName);
        }

        // Only blacklist and data-partition items can build a rule, and any other subtype of
        // AggShieldRuleMetadataItem throws.
        val ruleBuilder = when (item) {
            is AggShieldRuleBlackListMetadataItem -> item.createBuilder(cubeBuilder, metadataCommandInfo);
            is AggShieldRuleDataPartitionMetadataItem -> item.createBuilder(cubeBuilder, metadataCommandInfo);
            else -> throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_4, metadataCommandInfo);
        }
        return ruleBuilder
    }


    private fun dropAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {
        fun check(item: AggShieldRuleMetadataItem): String {
            val ruleName = ((item)).name;
            StringValidator.validate(ruleName);
            if (!cubeBuilder.aggShieldRules.contains(ruleName)) {// 不存在
                throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_5, cubeName, ruleName);
            }
            return ruleName
        }

        // A rule is removed only after the name check and the reference scan both pass for that
        // item; earlier items in the same command are already removed from the builder when a
        // later one throws.
        for (item in metadataCommandInfo.items) {
            if (item is AggShieldRuleMetadataItem) {
                val ruleName = check(item)
                // 是否有维度成员引用
                for (d in cubeBuilder.dimensions) {
                    for (m in d.members) {
                        // The comparison ignores case, so a member whose aggShieldRule is "RULE1"
                        // blocks dropping "rule1".
                        if (ruleName.equals(m.aggShieldRule, true)) {
                            throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_6, cubeName, d.name, m.name, ruleName);
                        }
                    }
                }

                cubeBuilder.aggShieldRules.remove(item.name);
            } else {
                throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_4, metadataCommandInfo);
            }
        }
    }

    private fun repairAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {
        for (item in metadataCommandInfo.items) {
            if (item is AggShieldRuleMetadataItem) {
                val ruleName = item.name;
                StringValidator.validate(ruleName);
                if (!cubeBuilder.aggShieldRules.contains(ruleName)) {// 不存在
                    throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_5, ruleName, cubeName);
                }

                // The old rule is removed first because createAggShieldRuleBuilder rejects a name
                // that already exists. Repair therefore rebuilds the rule from the item under the
                // same name.
                cubeBuilder.aggShieldRules.remove(ruleName);

                val ruleBuilder = createAggShieldRuleBuilder(cubeName, cubeBuilder, item);
                cubeBuilder.aggShieldRules.add(ruleBuilder);
            } else {
                throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_4, metadataCommandInfo);
            }
        }
    }

}
