/*
 * Attaches checks and updates to cube metadata events. Each event is sent by its runtime type to a
 * handler, which registers closures on the event's before, core or after phase. Before-phase
 * closures validate names and dynamic-aggregation factor types, and they throw resource-based
 * exceptions to reject a change. Core-phase closures change the dimension and member builders that
 * the event carries, and they spread member renames into aggregation factors. Changing a measure
 * from decimal to object is saved through a metadata writer context in the after phase.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.AggFactorMetadataCommand
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.NamedMap
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.events.AlterMeasureEvent
import kd.bos.olapServer2.metadata.events.AlterMemberEvent
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.DropDimensionEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.metadata.events.RepairPartitionEvent
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

object CommonCubeMetadataStorage {
    /**
     * Events that match none of these types get no handler registered and pass through unchanged.
     */
    fun bind(event: MetadataEvent) {
        if (event is CreateDimensionEvent) {
            bindCreateDimension(event)
        } else if (event is CreateMemberEvent) {
            bindCreateMember(event)
        } else if (event is AlterMemberEvent) {
            bindAlterMember(event)
        } else if (event is DropDimensionEvent) {
            bindDropDimension(event)
        } else if (event is RepairPartitionEvent) {
            bindRepairPartition(event)
        } else if (event is AlterMeasureEvent) {
            bindAlterMeasure(event)
        }
    }

    private fun bindCreateDimension(event: CreateDimensionEvent) {
        event.before {
            val dimName = event.dimBuilder.name
            // A dimension name that fails validation is rejected before any creation work runs.
            StringValidator.validate(dimName)
        }
    }

    private fun bindCreateMember(event: CreateMemberEvent){
        event.before(CommonCubeMetadataStorageBindCreateMemberClosure(event))
    }

    // 合法性校验
    internal fun validateMember(memberBuilder: MemberBuilder, dimBuilder: DimensionBuilder, existMembers: NamedMap<MemberBuilder>) {
        // Requires that the member is not a settable fixed number; otherwise the call fails with
        // IllegalArgumentException before any other check.
        require(!memberBuilder.isSettableFixedNumber)
        val memberName = memberBuilder.name
        StringValidator.validateMember(memberName)
        // 重名
        if(!existMembers.tryAdd(memberBuilder) || "null".equals(memberName,true)) {
            // tryAdd both checks for a duplicate and registers the builder in existMembers. The
            // literal name "null" is rejected in any letter case, e.g. "NULL".
            throw Res.getRuntimeException(Res.MemberMetadataCommandException_2, dimBuilder.name, memberName)
        }
        // 度量分量
        val exp = memberBuilder.calcExpression
        // A factor with an id is checked for duplicates by that id. A factor without an id is
        // checked by its upper-cased name, so "a" and "A" clash, but an id-bearing factor never
        // clashes with a name-only one.
        val factorIdSet = HashSet<String>()
        val factorNameSet = HashSet<String>()

        // Only AggLambdaBuilder expressions have their factors checked; any other expression
        // passes this step.
        when(exp){
            is AggLambdaBuilder->{
                exp.factors.forEach { factor ->
                    val key = factor.id
                    if(key != null){
                        // can not has same factorId
                        if(!factorIdSet.add(key)) {
                            throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_5, factor, memberBuilder.name);
                        }
                    } else {
                        // can not has same factorName
                        if(!factorNameSet.add(factor.name.uppercase())) {
                            throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_5, factor, memberBuilder.name)
                        }
                    }
                }
            }
        }
    }

    private fun bindAlterMember(event: AlterMemberEvent) {
        // 前置校验
        event.before {
            // Each entry holds the member builder, a map of requested property changes and
            // optional repair factors.
            for ((oldMemberBuilder, newProperties, repairFactors) in event.alterMembers) {
                if(newProperties.contains("newName")){
                    val newName = newProperties["newName"]
                    val oldName = oldMemberBuilder.name
                    // Ensure the validity of member names.
                    StringValidator.validateMember(newName)
                    // Duplicate name
                    if((event.dimBuilder.members).contains(newName) && oldName.uppercase() != newName.uppercase()) {
                        // Renaming a member to a case variant of its own name, e.g. "Data1" to
                        // "DATA1", is not treated as a duplicate.
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_4, oldName, newName)
                    }
                    // forbidden name
                    if(newName == Member.Null) {
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_5)
                    }
                }
                if (newProperties.contains("storageType")) {
                    val newType = MemberStorageTypes.codeToStorageType(newProperties["storageType"])
                    // The full factor-type check runs only when switching to DynamicCalc without
                    // repair factors. With repair factors, the expression is rebuilt in the core
                    // phase instead.
                    if(newType == MemberStorageTypes.DynamicCalc && repairFactors == null){
                        // 动态聚合全量校验
                        val expression = oldMemberBuilder.calcExpression;
                        if (expression !is AggLambdaBuilder) {
                            // A member with no aggregation expression has no factors to check, so
                            // the loop moves on to the next altered member.
                            continue
                        }
                        // 分量类型检验[TOTAL]
                        // old Factor 类型检查
                        expression.factors.forEach factorTypeChecker@ {
                            if(!it.aggOperator.isDynamicCalcSupportedType()){
                                throw Res.getRuntimeException(Res.MemberMetadataCommandException_7, oldMemberBuilder.name, it)
                            }
                        };
                    }
                }
            }
        }
        event.core {
            // Records whether any member had factors rebuilt, so the cross-reference fix runs only
            // once all members are altered.
            var hasRepairFactors = false;
            for ((oldMemberBuilder, newProperties, repairFactors) in event.alterMembers) {
                newProperties.forEach { (propName, propValue) ->
                    when (propName) { // 支持修改的属性
                        "newName" -> {
                            // 若出现重名 "data1","data1",考虑后期增加AST解析
                            val newName = newProperties["newName"]
                            // oldName has to be read here, before the member builder's name is
                            // overwritten a few lines below.
                            val oldName = oldMemberBuilder.name
                            // 1.更新 dimBuilder defaultMember
                            if (event.dimBuilder.defaultMemberName == oldName) {
                                event.dimBuilder.defaultMemberName = newName;
                            }
                            // 2.更新 factor 绑定信息
                            oldMemberBuilder.name = newName;
                            // Every aggregation factor in the dimension whose name exactly matches
                            // the old name is pointed at the new name, including factors in the
                            // renamed member's own expression.
                            for (member in event.dimBuilder.members) {
                                val memberExpression = member.calcExpression
                                if (memberExpression !is AggLambdaBuilder) {
                                    continue
                                }
                                memberExpression.factors.forEach factorLoop@{
                                    if (it.name == oldName) {
                                        it.name = newName
                                    }
                                }
                            }
                        }
                        "storageType" -> {
                            val newType = MemberStorageTypes.codeToStorageType(newProperties["storageType"])
                            // The values are compared by reference, and the builder is written
                            // only when the type actually changes.
                            if (oldMemberBuilder.storageType !== newType) {
                                oldMemberBuilder.storageType = newType;
                            }
                        }
                        "aggShieldRule"->{
                            // 回退到默认规则
                            if (AggShieldRule.All.name.equals(propValue, ignoreCase = true)) {
                                // Giving "All" in any letter case clears the rule, so the member
                                // falls back to the default. Any other value is stored as given.
                                oldMemberBuilder.aggShieldRule = null
                            } else {
                                oldMemberBuilder.aggShieldRule = propValue
                            }
                        }
                        else -> throw Res.getNotSupportedException(Res.MemberMetadataCommandException_6, propName)
                    }
                }
                // 分量修复
                if(repairFactors != null){
                    hasRepairFactors = true;
                    // Repair runs after every property of this member is applied, so the rebuilt
                    // expression sees the new name and storage type.
                    AggFactorMetadataCommand.createOrRepairExpression(AggLambdaBuilder(), event.dimBuilder, oldMemberBuilder, repairFactors);
                }
            }

            // 更新成员后成员可能存在过引用的情况
            if(hasRepairFactors){
                // Runs after every member in the event has been altered, so references between
                // members renamed in the same event resolve against the final names.
                for ((oldMemberBuilder) in event.alterMembers) {
                    AggFactorMetadataCommand.checkMutualReferAndFixFactorName(event.dimBuilder, oldMemberBuilder);
                }
            }
        }
    }

    private fun bindDropDimension(event: DropDimensionEvent) {
        event.core(CommonCubeMetadataStorageBindDropDimensionClosure(event))
    }

    private fun bindRepairPartition(event: RepairPartitionEvent) {
        event.before(CommonCubeMetadataStorageBindRepairPartitionClosure(event));
    }

    private fun bindAlterMeasure(event: AlterMeasureEvent) {
        // One after closure is registered for each decimal measure. When the new type is object
        // and two measures match, two closures run.
        event.measures.forEach{ measure ->
            if(measure.dataType == OlapDataTypes.decimal && event.newDataType == OlapDataTypes.`object`){
                event.after{
                    // use closes the writer context even if the lookup or save throws.
                    event.cubeWorkspace.metadataStorage.createWriterContext().use {
                        val cubeBuilder = it.cubeBuilder
                        // 度量默认格式改变
                        val affectMeasure = cubeBuilder.measures[measure.name]
                        // The measure is read again from the writer's cube builder, so the change
                        // lands in the copy that gets saved.
                        affectMeasure.dataType = event.newDataType;
                        // The data format is reset to empty because the old format belonged to the
                        // decimal type.
                        affectMeasure.dataFormat = ""
                        it.save();
                    }
                    // The workspace is notified only after the writer context has been saved and
                    // closed.
                    event.cubeWorkspace.onMetadataUpdated();
                }
            }
        }
    }
}
