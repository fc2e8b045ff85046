/*
 * Validates and applies a member-creation event for one dimension. Each new member builder is
 * checked against a name index taken before the batch, then appended, after which the index is
 * rebuilt and fixed numbers regenerated. A second pass checks each aggregation expression, and a
 * last pass checks mutual references for those members.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.AggFactorMetadataCommand
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.builds.AggFactorMetadataItemBuilder
import kd.bos.olapServer2.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.tools.Res

/** 添加新成员验证  */
internal class CommonCubeMetadataStorageBindCreateMemberClosure(private val event: CreateMemberEvent) : Function0<Unit> {
    override fun invoke() {
        val dimBuilder = event.dimBuilder
        val newMemberBuilder = event.memberBuilders
        val members = dimBuilder.members

        /** 存在的成员名称索引  */
        val existMemberMap = members.createNameIndexes()

        for (it in newMemberBuilder) {
            CommonCubeMetadataStorage.validateMember(it, dimBuilder, existMemberMap)
            // 添加成员
            members.add(it)
        }
        // 重置名称索引
        members.buildNameIndexes()
        // 重新生成成员永久编码
        members.repairFixedNumber()

        for (it in newMemberBuilder) {
            when (val expression = it.calcExpression) {
                is AggLambdaBuilder -> {
                    for (factor in expression.factors) {
                        val item = factor
                        // Dynamic-calc members may combine factors only with PLUS or SUBTRACT; a
                        // factor using any other operator rejects the member, while other storage
                        // types accept any operator.
                        if (it.storageType == MemberStorageTypes.DynamicCalc && item.aggOperator != AggOperators.PLUS && item.aggOperator != AggOperators.SUBTRACT) {// 加法和减法允许使用动态计算成员
                            throw Res.getRuntimeException(Res.MemberMetadataCommandException_7, it.name, item)
                        }
                        // Each factor must name a member found in the index; its name is then
                        // replaced with that member's own name.
                        val memberBuilder = existMemberMap.tryGet(item.name)
                        if (memberBuilder == null) {
                            throw Res.getRuntimeException(Res.AggFactorMetadataCommandException_9, item.name, dimBuilder.name)
                        }
                        // 刷新引用成员名称
                        item.name = memberBuilder.name
                    }
                }
                null -> {
                }
                else -> {
                    // Only aggregation expressions are supported here; members without an
                    // expression skip these checks.
                    throw NotSupportedException("expression not is AggLambdaBuilder.")
                }
            }
        }

        // 检查相互引用
        for (item in newMemberBuilder) {
            if (item.calcExpression is AggLambdaBuilder)
                AggFactorMetadataCommand.checkMutualRefer(dimBuilder, item.name)
        }

        // A negative row count throws IllegalArgumentException.
        require(event.rowCount >= 0)
    }
}
