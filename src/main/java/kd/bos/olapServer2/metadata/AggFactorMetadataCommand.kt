/*
 * Applies create, alter, drop and repair commands to a member's aggregation expression (an
 * AggLambdaBuilder holding factor member names with aggregation operators) in the cube metadata.
 * execute resolves the dimension and member, opens a metadata writer context, hands off to one of
 * four private handlers, saves the context and then notifies the workspace. The companion helpers
 * are shared by the handlers. checkAggMetadataItem validates each incoming item and builds it, and
 * createOrRepairExpression appends items while rejecting duplicates. After create and repair,
 * checkMutualReferAndFixFactorName rejects reference cycles. Factor names are compared by
 * upper-casing with Locale.ROOT throughout.
 */
package kd.bos.olapServer2.metadata

import java.util.Locale
import java.util.Stack
import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.AggFactorMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.MetadataItem
import kd.bos.olapServer2.metadata.builds.AggFactorMetadataItemBuilder
import kd.bos.olapServer2.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.LambdaBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class AggFactorMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo, private val cubeWorkspace: CubeWorkspace) {
    companion object {
        /**
         * Starts the cycle walk at the member named left, with an empty path set and stack; left
         * also appears in the error message.
         */
        fun checkMutualRefer(dimensionBuilder: DimensionBuilder, left: String) {
            checkMutualRefer(
                HashSet<String>(),
                Stack<MemberBuilder>(),
                dimensionBuilder,
                dimensionBuilder.members[left],
                left
            )
        }

        // Walks the aggregation factors depth-first and fails on a cycle or a chain deeper than 4096 members.
        private fun checkMutualRefer(
            names: HashSet<String>,
            stack: Stack<MemberBuilder>,
            dimensionBuilder: DimensionBuilder,
            member: MemberBuilder,
            left: String
        ) {
            // The member is pushed before the check, so on failure the joined stack ends with the
            // repeated member, showing the full loop.
            stack.push(member)
            val memberName = member.name.toUpperCase(Locale.ROOT)
            // names holds only the current path because each member is removed on the way back
            // out. A diamond such as A to B to D and A to C to D passes, but A to B to A fails
            // when A is seen the second time.
            if (!names.add(memberName) || names.size > 4096)
                throw Res.getNotSupportedException(
                    Res.AggFactorMetadataCommandException_4,
                    dimensionBuilder.name,
                    stack.joinToString(
                        ">",
                        transform = AggFactorMetadataCommandCompanionCheckMutualReferClosure
                    ),
                    left
                )
            // Only AggLambdaBuilder expressions are followed; a member with no expression or
            // another expression type ends this branch.
            val exp = member.calcExpression
            if (exp is AggLambdaBuilder) {
                for (child in exp.factors) {
                    checkMutualRefer(names, stack, dimensionBuilder, dimensionBuilder.members[child.name], left)
                }
            }
            // Backtracking: removing the name and popping the stack lets the same member be
            // visited again through a different branch.
            names.remove(memberName)
            stack.pop()
        }

        fun checkMutualReferAndFixFactorName(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder) {
            // A member without any calculation expression has nothing to check or rename.
            val calcExpression = memberBuilder.calcExpression ?: return
            // Name indexes are built before the name lookups in the recursive walk and the
            // renaming loop below.
            dimBuilder.members.buildNameIndexes()
            checkMutualRefer(dimBuilder, memberBuilder.name)
            if (calcExpression is AggLambdaBuilder) {
                for (factor in calcExpression.factors) {
                    // Copies the name as stored on the dimension member, so a factor given as
                    // "sales" is saved with the member's own spelling.
                    factor.name = dimBuilder.members[factor.name].name
                }
            }
        }

        /**
         * Validates one incoming item against the target member and dimension, then copies its id,
         * name and operator into a new factor builder.
         */
        fun checkAggMetadataItem(dimensionBuilder: DimensionBuilder, memberBuilder: MemberBuilder, metadataItem: MetadataItem): AggFactorMetadataItemBuilder {
            if (metadataItem is AggFactorMetadataItem) {
                // Members that are not Stored only accept operators whose
                // isDynamicCalcSupportedType is true; stored members accept any operator.
                if (memberBuilder.storageType != MemberStorageTypes.Stored && !metadataItem.aggOperator.isDynamicCalcSupportedType()) {
                    throw Res.getNotSupportedException(
                        Res.AggFactorMetadataCommandException_3,
                        metadataItem.aggOperator
                    )
                }
                dimensionBuilder.members.buildNameIndexes()
                // The factor must name an existing member of the same dimension.
                if (!dimensionBuilder.members.contains(metadataItem.name)) {
                    throw Res.getRuntimeException(Res.ExpressionParserException_2, dimensionBuilder.name, metadataItem.name)
                }
                val builder = AggFactorMetadataItemBuilder()
                builder.id = metadataItem.id
                builder.name = metadataItem.name
                builder.aggOperator = metadataItem.aggOperator
                return builder
            } else {
                throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_2, metadataItem.javaClass)
            }
        }

        /**
         * Appends newAggFactorItems to baseAggLambdaBuilder's factors and then sets or clears the
         * member's expression. Duplicates are judged against both existing and earlier new
         * factors.
         */
        fun createOrRepairExpression(baseAggLambdaBuilder: AggLambdaBuilder, dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder, newAggFactorItems: List<MetadataItem>) {
            val factorIdSet = HashSet<String>()
            val factorNameSet = HashSet<String>()
            // Seeds the sets from the current factors: the id set gets every non-null id, and the
            // name set gets every name, including those of factors that have ids.
            for (factor in baseAggLambdaBuilder.factors) {
                factor.id?.let {
                    factorIdSet.add(it)
                }
                factorNameSet.add(factor.name.toUpperCase(Locale.ROOT))
            }
            for (item in newAggFactorItems) {
                val metadataItem = checkAggMetadataItem(dimBuilder, memberBuilder, item)
                // An item with an id is checked for duplicates only by id. An item without an id
                // is checked only by upper-cased name, so it clashes with any existing factor of
                // that name.
                if (metadataItem.id != null) {
                    if (!factorIdSet.add(metadataItem.id!!))
                        throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_5, item, memberBuilder.name)
                } else {
                    if (!factorNameSet.add(item.name.toUpperCase(Locale.ROOT)))
                        throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_5, item, memberBuilder.name)
                }
                baseAggLambdaBuilder.factors.add(metadataItem)
            }
            // An empty factor list leaves the member with no expression; for example, repair with
            // no items clears it.
            if (baseAggLambdaBuilder.factors.size == 0) {
                memberBuilder.calcExpression = null
            } else {
                memberBuilder.calcExpression = baseAggLambdaBuilder
            }
        }
    }

    fun execute(): CellSet? {
        // Fails with IllegalArgumentException when this command is not about aggregation factors.
        require(metadataCmdInfo.metadataType == MetadataTypes.AggFactor)
        val cube: Cube = cubeWorkspace.metadata
        val list = StringValidator.validateOwnerUniqueName(
            cube,
            metadataCmdInfo.ownerUniqueName,
            MetadataTypes.AggFactor
        )
        // Index 1 is taken as the dimension name and index 2 as the member name from the validated
        // owner unique name.
        val dimensionName = list[1]
        val memberName = list[2]
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            // Actions not listed here change nothing, but the context is still saved.
            when (metadataCmdInfo.action) {
                CommandTypes.create -> createAggFactor(cubeBuilder, dimensionName, memberName)
                CommandTypes.alter -> alterAggFactor(cubeBuilder, dimensionName, memberName)
                CommandTypes.drop -> dropAggFactor(cubeBuilder, dimensionName, memberName)
                CommandTypes.repair -> repairAggFactor(cubeBuilder, dimensionName, memberName)
                else -> {}
            }
            // Saving happens inside use, so the context is closed afterwards; an exception in a
            // handler skips both save and onMetadataUpdated.
            context.save()
        }
        cubeWorkspace.onMetadataUpdated()
        return null
    }

    /**
     * Extends the member's existing aggregation expression, or starts a new one when it has none;
     * any other expression type is rejected.
     */
    private fun createAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val dimBuilder = cubeBuilder.dimensions[dimensionName]
        val memberBuilder = dimBuilder.members[memberName]
        val baseAggLambdaBuilder: AggLambdaBuilder = when (val calcExpression = memberBuilder.calcExpression) {
            null -> AggLambdaBuilder()
            is AggLambdaBuilder -> calcExpression
            else -> throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_1)
        }
        createOrRepairExpression(baseAggLambdaBuilder, dimBuilder, memberBuilder, metadataCmdInfo.items)
        // The cycle check runs after the new factors are added, so a factor that refers back to
        // this member fails the command.
        checkMutualReferAndFixFactorName(dimBuilder, memberBuilder)
    }

    /**
     * Changes only the aggOperator of existing factors, matched by id or by name; factors are
     * never added or removed here.
     */
    private fun alterAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val dimBuilder = cubeBuilder.dimensions[dimensionName]
        val memberBuilder = dimBuilder.members[memberName]
        val expression = memberBuilder.calcExpression
        if (expression == null || expression !is AggLambdaBuilder) {
            throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_1)
        }
        // Indexes factors by id (one index each) and by upper-cased name (a list, since several
        // factors may share a name).
        val existFactorIdMap = HashMap<String, Int>()
        val existFactorNameMap = HashMap<String, MutableList<Int>>()
        expression.factors.forEachIndexed { index, factorBuilder ->
            factorBuilder.id?.let {
                existFactorIdMap[it] = index
            }
            val nameKey = factorBuilder.name.toUpperCase(Locale.ROOT)
            val l = existFactorNameMap[nameKey]
            if (l == null) {
                existFactorNameMap[nameKey] = mutableListOf(index)
            } else {
                l.add(index)
            }
        }
        val size = expression.factors.size
        // alterFlg marks factors already changed by this command, so no factor is altered twice in
        // one command.
        val alterFlg = BooleanArray(size)
        for (item in metadataCmdInfo.items) {
            val metadataItem = checkAggMetadataItem(dimBuilder, memberBuilder, item)
            if (metadataItem.id != null) {
                val index = existFactorIdMap[metadataItem.id]
                    ?: throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_6, item)
                // For example, with factors [A(id=1), a, B], a name-only item "A" alters indexes 0
                // and 1; a later item with id 1 then fails here.
                if (alterFlg[index]) {
                    throw Res.getRuntimeException(Res.AggFactorMetadataCommandException_7, metadataCmdInfo, item)
                }
                // An item with an id must also carry that factor's current name, compared
                // case-insensitively; ids cannot rename factors.
                if (!expression.factors[index].name.equals(item.name, true)) {
                    throw Res.getNotSupportedException(
                        Res.AggFactorMetadataCommandException_8,
                        metadataItem.id,
                        expression.factors[index].name
                    )
                }
                expression.factors[index].aggOperator = metadataItem.aggOperator
                alterFlg[index] = true
            } else {
                val l = existFactorNameMap[item.name.toUpperCase(Locale.ROOT)]
                    ?: throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_6, item)
                // A name-only item applies its operator to every factor with that name.
                l.forEach { index ->
                    if (alterFlg[index]) {
                        throw Res.getRuntimeException(Res.AggFactorMetadataCommandException_7, metadataCmdInfo, item)
                    }
                    expression.factors[index].aggOperator = metadataItem.aggOperator
                    alterFlg[index] = true
                }
            }
        }
    }

    /**
     * Removes factors listed by id or by name; drop items are type-checked directly and skip the
     * storage-type operator check that checkAggMetadataItem applies.
     */
    private fun dropAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val members = cubeBuilder.dimensions[dimensionName].members
        val memberBuilder = members[memberName]
        val expression = memberBuilder.calcExpression
        if (expression == null || expression !is AggLambdaBuilder) {
            throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_1)
        }

        val existFactorIdMap = mutableMapOf<String, Int>()
        val existFactorNameSet = mutableSetOf<String>()
        expression.factors.forEachIndexed { index, factorBuilder ->
            factorBuilder.id?.let {
                existFactorIdMap[it] = index
            }
            existFactorNameSet.add(factorBuilder.name.toUpperCase(Locale.ROOT))
        }
        val dropFactorIdSet = mutableSetOf<String>()
        val dropFactorNameSet = mutableSetOf<String>()
        for (item in metadataCmdInfo.items) {
            if (item !is AggFactorMetadataItem) {
                throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_2, item::class.java)
            }
            if (item.id != null) {
                val index = existFactorIdMap[item.id]
                    ?: throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_6, item)
                if (!expression.factors[index].name.equals(item.name, true)) {
                    throw Res.getNotSupportedException(
                        Res.AggFactorMetadataCommandException_8,
                        item.id,
                        expression.factors[index].name
                    )
                }
                dropFactorIdSet.add(item.id!!)
            } else {
                // A name-only item must name an existing dimension member and also an existing
                // factor.
                if (!members.contains(item.name)) {
                    throw Res.getRuntimeException(Res.ExpressionParserException_2, dimensionName, item.name)
                }
                val s = item.name.toUpperCase(Locale.ROOT)
                if (!existFactorNameSet.contains(s)) {
                    throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_6, item)
                }
                dropFactorNameSet.add(s)
            }
        }
        // Removal happens after all items pass validation, so a failing item leaves the factors
        // unchanged. A name removes every factor with that upper-cased name; an id removes only
        // its own factor.
        expression.factors.removeIf { factorBuilder ->
            dropFactorNameSet.contains(factorBuilder.name.toUpperCase(Locale.ROOT))
                    || factorBuilder.id?.let { dropFactorIdSet.contains(it) } == true
        }
        // Dropping the last factor clears the member's expression, matching the empty case in
        // createOrRepairExpression.
        if (expression.factors.size == 0) {
            memberBuilder.calcExpression = null
        }
    }

    private fun repairAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val dimBuilder = cubeBuilder.dimensions[dimensionName]
        val memberBuilder = dimBuilder.members[memberName]
        // Repair starts from an empty AggLambdaBuilder, so the member's previous factors are
        // discarded and replaced only by the command's items.
        createOrRepairExpression(AggLambdaBuilder(), dimBuilder, memberBuilder, metadataCmdInfo.items)
        checkMutualReferAndFixFactorName(dimBuilder, memberBuilder)
    }
}
