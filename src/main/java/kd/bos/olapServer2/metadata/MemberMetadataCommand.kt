/*
 * Runs create, alter and drop commands for the members of one dimension of a cube. execute checks
 * the owner name, takes the dimension name from it and picks a branch by action. Create and alter
 * build MemberBuilder changes inside a metadata writer context, fire one event on the metadata
 * storage and save; execute then notifies the workspace. Drop works from the live Cube metadata.
 * It refuses members that valid filter collections use, fires a DropMemberEvent and may query for
 * rows that still hold data. It then either edits the metadata directly or rebuilds the whole cube
 * workspace.
 */
package kd.bos.olapServer2.metadata

import java.util.BitSet
import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.AggFactorMetadataItem
import kd.bos.olapServer2.dataSources.MemberMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.AggFactorMetadataItemBuilder
import kd.bos.olapServer2.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.events.AlterMemberEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.DropMemberEvent
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Holds the command being run and the two workspaces it reads and updates; all metadata writes go
 * through writer contexts opened on cubeWorkspace.metadataStorage.
 */
class MemberMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeWorkspace: CubeWorkspace) {

    /**
     * Always returns null; member commands produce no cell set.
     */
    fun execute(): CellSet? {
        utAssert(metadataCmdInfo.metadataType === MetadataTypes.Member)

        val ownerUniqueName = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metadataCmdInfo.ownerUniqueName, MetadataTypes.Member)
        // Index 1 of the validated owner name is used as the dimension name for every action.
        val dimensionName = ownerUniqueName[1]

        when (metadataCmdInfo.action) {
            CommandTypes.create -> createMember(dimensionName)
            CommandTypes.alter -> alterMember(dimensionName)
            CommandTypes.drop -> dropMember(dimensionName)
            else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
        }
        // Drop is excluded because dropMember calls onMetadataUpdated itself on the branches that
        // edit metadata directly.
        if (metadataCmdInfo.action != CommandTypes.drop) {
            cubeWorkspace.onMetadataUpdated()
        }
        return null
    }

    private fun createMember(dimensionName: String) {
        val cube = cubeWorkspace.metadata
        val dimension = cube.dimensions[dimensionName]
        // In a sandbox with partitioning enabled, members cannot be added to a partition
        // dimension; this check runs before any writer context is opened.
        if (cubeWorkspace.isSandboxEnv && cubeWorkspace.metadata.enabledPartition
                && cube.partition.partitionDimensions.contains(dimension)) {
            throw NotSupportedException()
        }
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val dimBuilder = writerContext.cubeBuilder.dimensions[dimensionName]
            // The row count is read before the event fires and is handed to CreateMemberEvent with
            // the new members.
            val listCount = cubeWorkspace.rowCount

            val newMembers = mutableListOf<MemberBuilder>()

            // With no items, the command's own name and properties describe a single member;
            // otherwise each item describes one member, and its properties must be an
            // ImmutablePropertyBag.
            if (metadataCmdInfo.items.isEmpty()) {
                val member = createMemberBuilder(metadataCmdInfo.name, metadataCmdInfo.properties as ImmutablePropertyBag)
                setAggShieldRule(member, cubeWorkspace.metadata, metadataCmdInfo.properties)
                newMembers.add(member)
            } else {
                for (item in metadataCmdInfo.items) {
                    if (item is MemberMetadataItem) {
                        val member = createMemberBuilder(item.name, item.properties as ImmutablePropertyBag)
                        // Only items that carry factors get a calc expression, an AggLambdaBuilder
                        // holding one factor builder per factor, in item order.
                        if (item.getFactors().isNotEmpty()) {
                            val expression = AggLambdaBuilder()
                            for (factor in item.getFactors()) {
                                expression.factors.add(AggFactorMetadataItemBuilder.from(factor))
                            }
                            member.calcExpression = expression
                        }
                        setAggShieldRule(member, cubeWorkspace.metadata, item.properties)
                        newMembers.add(member)
                    } else {
                        // An item of any other type aborts the command before the event fires, so
                        // the writer context is closed without saving.
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_1, item.javaClass)
                    }
                }
            }
            
            val metadataStorage = cubeWorkspace.metadataStorage
            // One event carries all new members, and save runs only after it returns.
            metadataStorage.invokeEvent(CreateMemberEvent(dimBuilder, newMembers.toTypedArray(), listCount))
            writerContext.save()
        }
    }

    private fun createMemberBuilder(name: String, properties: ImmutablePropertyBag): MemberBuilder {
        return MemberBuilder(name).also {
            // The storageType code from the properties is mapped to a storage type; every other
            // property is handled elsewhere.
            it.storageType = MemberStorageTypes.codeToStorageType(properties["storageType"])
        }
    }

    /**
     * An empty rule leaves the builder unchanged. A name missing from cube.aggRules throws. A
     * found rule equal to AggShieldRule.All is not stored, so the member keeps the builder's
     * default. Any other rule's name is stored.
     */
    private fun setAggShieldRule(memberBuilder: MemberBuilder, cube: Cube, properties: PropertyBag) {
        val rule = properties[AggShieldRuleKey]
        if (rule.isNotEmpty()) {
            val aggRule = cube.aggRules.tryGet(rule)
            if (aggRule === null) {
                throw Res.getRuntimeException(Res.MemberMetadataCommandException_8, rule)
            }
            if (aggRule != AggShieldRule.All) {
                memberBuilder.aggShieldRule = aggRule.name
            }
        }
    }

    private fun alterMember(dimensionName: String) {
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val dimBuilder = writerContext.cubeBuilder.dimensions[dimensionName]

            // Each triple holds the member builder, only the properties whose values change, and
            // the item's factorsResult, which is always null in the single-member form.
            val memberPairs = mutableListOf<Triple<MemberBuilder, ImmutablePropertyBag, MutableList<AggFactorMetadataItem>?>>()
            if (metadataCmdInfo.items.isEmpty()) {
                val oldMemberBuilder = dimBuilder.members[metadataCmdInfo.name]
                // Only the single-member form may rename, hence isSupportAlterName is true here
                // and false for batch items.
                val newProperties = checkProperties(metadataCmdInfo.properties, oldMemberBuilder, true)
                if (newProperties.isNotEmpty()) {
                    memberPairs.add(Triple(oldMemberBuilder, ImmutablePropertyBag(newProperties), null))
                }
            } else {
                val members = dimBuilder.members
                // Name indexes are built once before the loop looks up members by name.
                members.buildNameIndexes()

                for (item in metadataCmdInfo.items) {
                    if (item is MemberMetadataItem) {
                        val oldMemberBuilder = members[item.name]
                        val newProperties = checkProperties(item.properties, oldMemberBuilder, false)
                        // An item is skipped when none of its properties change and it has no
                        // factorsResult.
                        if (newProperties.isNotEmpty() || item.factorsResult !== null) {
                            memberPairs.add(Triple<MemberBuilder, ImmutablePropertyBag, MutableList<AggFactorMetadataItem>?>(oldMemberBuilder, ImmutablePropertyBag(newProperties), item.factorsResult))
                        }
                    } else {
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_1, item.javaClass)
                    }
                }
            }

            // When nothing changed, no event fires and the writer context is not saved.
            if (memberPairs.size > 0) {
                cubeWorkspace.metadataStorage.invokeEvent(AlterMemberEvent(dimBuilder, memberPairs))
                writerContext.save()
            }
        }
    }

    /**
     * Returns only the properties whose values differ from the builder's current state, and throws
     * on any unknown property name. For example, a bag holding only the member's current
     * storageType returns an empty map, so the caller skips that member.
     */
    private fun checkProperties(properties: PropertyBag, oldMemberBuilder: MemberBuilder, isSupportAlterName: Boolean): HashMap<String, String> {
        val newProperties = HashMap<String, String>()
        for ((newPropertyName, newValue) in properties) {
            when(newPropertyName) {
                "storageType" -> {
                    val newType = MemberStorageTypes.codeToStorageType(newValue)
                    if (oldMemberBuilder.storageType !== newType) {
                        newProperties[newPropertyName] = newValue
                    }
                }
                "aggShieldRule" -> {
                    // The rule name is validated even when it equals the current value. The name
                    // is then recorded as given, with no special case for AggShieldRule.All as in
                    // setAggShieldRule.
                    if (!cubeWorkspace.metadata.aggRules.contains(newValue)) {
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_8, newValue)
                    }
                    if (newValue != oldMemberBuilder.aggShieldRule) {
                        newProperties[newPropertyName] = newValue
                    }
                }
                "newName" -> {
                    // In batch form any newName property throws, even when it equals the current
                    // name.
                    if (isSupportAlterName) {
                        if (newValue != oldMemberBuilder.name) {
                            newProperties[newPropertyName] = newValue
                        }
                    } else {
                        throw Res.getNotSupportedException(Res.MemberMetadataCommandException_9)
                    }
                }
                else -> throw Res.getNotSupportedException(Res.MemberMetadataCommandException_6, newPropertyName)
            }
        }
        return newProperties
    }

    private fun dropMember(dimensionName: String) {
        val cube = cubeWorkspace.metadata
        val cubeName = cube.name
        val dimension = cube.dimensions[dimensionName]
        // tracks member positions already collected, so duplicates are dropped only once
        val dropMemberBitSets = BitSet(dimension.members.nextUnusedPosition)
        val dropMembers = if (metadataCmdInfo.items.isEmpty()) {
            // A single named member needs no duplicate check.
            arrayOf(dimension.members[metadataCmdInfo.name])
        } else {
            metadataCmdInfo.items.map { item ->
                if (item is MemberMetadataItem) {
                    val dropMember = dimension.members[item.name]
                    if (!dropMemberBitSets.get(dropMember.position)) {
                        dropMemberBitSets.set(dropMember.position, true)
                        return@map dropMember
                    }
                    // A repeated name maps to null and is filtered out, so items A, B, A give the
                    // members A and B.
                    null
                } else {
                    throw Res.getRuntimeException(Res.MemberMetadataCommandException_1, item.javaClass)
                }
            }.filterNotNull().toTypedArray()
        }

        val paths = Paths.get(olapWorkspace.rootPath, cubeName).toString()

        // Dropping any member that a valid filter collection on the same dimension contains aborts
        // the command before any event fires.
        for (filterCollection in cube.validFilterCollection) {
            for (dropMember in dropMembers) {
                if (dropMember.dimension.name == filterCollection.dimension.name) {
                    if (filterCollection.members.contains(dropMember)) {
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_11, cubeName, dimensionName, dropMember.name)
                    }
                }
            }
        }

        if (cube.enabledPartition && cube.partition.partitionDimensions.contains(dimension)) {
            // The last argument is true when either allow option is set. The boolean before it
            // marks the partition-dimension case.
            val dropMemberEvent = DropMemberEvent(paths, dimension, true, dropMembers, metadataCmdInfo.allowDropMemberWhenRowReferenced || metadataCmdInfo.allowDropMemberWithNullData)
            cubeWorkspace.metadataStorage.invokeEvent(dropMemberEvent)

            // hasReference is read only after the event has been handled; checkMemberReference may
            // then throw and stop the drop.
            if (dropMemberEvent.hasReference) {
                checkMemberReference(dimension, dropMembers)
            }

            // Metadata is rewritten and the workspace notified before the directories listed by
            // the event are deleted; each recursive delete is asserted to succeed.
            dropMemberFromMetadata(dimensionName, dropMembers, true)
            cubeWorkspace.onMetadataUpdated()

            dropMemberEvent.deleteDirs?.forEach {
                val rc = it.deleteRecursively()
                utAssert(rc)
            }
        } else {
            val dropMemberEvent = DropMemberEvent(paths, dimension, false, dropMembers, metadataCmdInfo.allowDropMemberWhenRowReferenced || metadataCmdInfo.allowDropMemberWithNullData)
            cubeWorkspace.metadataStorage.invokeEvent(dropMemberEvent)

            // Referenced members on a non-partition dimension are dropped by rebuilding the cube
            // workspace from the member names; this branch does not call dropMemberFromMetadata.
            if (dropMemberEvent.hasReference) {
                checkMemberReference(dimension, dropMembers)
                val dropMemberNames = dropMembers.map { it.name }.toHashSet()
                DropMemberCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, dimension, dropMemberNames).use { reBuilder ->
                    reBuilder.rebuild()
                }
            } else {
                // Unreferenced members are only marked deleted in the metadata, with no rebuild.
                dropMemberFromMetadata(dimensionName, dropMembers, false)
                cubeWorkspace.onMetadataUpdated()
            }
        }
    }

    /**
     * Asserts that at least one allow option is set. Only when rows with null data are allowed,
     * and referenced rows are not, does it query for data and throw, listing up to ten rows. With
     * allowDropMemberWhenRowReferenced set it returns without querying.
     */
    private fun checkMemberReference(dimension: Dimension, dropMembers: Array<Member>) {
        utAssert(metadataCmdInfo.allowDropMemberWhenRowReferenced || metadataCmdInfo.allowDropMemberWithNullData)
        if (!metadataCmdInfo.allowDropMemberWhenRowReferenced && metadataCmdInfo.allowDropMemberWithNullData) {
            val tenOfNullData = getTenOfNotNullDataOfDropMembers(cubeWorkspace, dimension, dropMembers)
            if (tenOfNullData.isNotEmpty()) {
                throw Res.getRuntimeException(Res.MemberMetadataCommandException_10, dimension.name, dropMembers.joinToString(transform = MemberMetadataCommandCheckMemberReferenceClosure), tenOfNullData)
            }
        }
    }

    /**
     * Queries every dimension and measure, filtered to the dropped members, and keeps at most ten
     * rows that have at least one non-null measure. Each row is formatted as a bracketed line of
     * dimension values. If none are found it returns an empty string; otherwise it returns a
     * header of dimension names followed by the sorted rows.
     */
    private fun getTenOfNotNullDataOfDropMembers(cubeWorkspace: CubeWorkspace, dimension: Dimension, dropMembers: Array<Member>): String {
        val cube = cubeWorkspace.metadata
        val dimensions = cube.dimensions
        val measures = cube.measures

        val builder = QueryBuilder(cubeWorkspace.metadata)
        builder.addFilter(dimension, dropMembers)

        for (item in dimensions) {
            builder.addSelectField(item.name)
        }
        for (item in measures) {
            builder.addSelectField(item.name)
        }

        val query = builder.query

        val result = mutableListOf<String>()
        cubeWorkspace.createQuerySession(query,false).use { querySession ->
            querySession.createReader().use { reader ->
                val fields = reader.selectFields
                val dimensionFields = Array(dimensions.count) { fields[dimensions[it].name] as IDimensionSelectField }
                val measureFields = Array(measures.count) { fields[measures[it].name] as IMeasureSelectField }

                var count = 0
                // count is tested before next, so no row is read after the tenth match. Rows whose
                // measures are all null do not count, so more than ten rows may be scanned.
                while (count < 10 && reader.next()) {
                    for (measureField in measureFields) {
                        if (measureField.current !== null) {
                            result.add(dimensionFields.joinToString(",", "\n[", "]", transform = MemberMetadataCommandGetTenOfNotNullDataOfDropMembersClosure1x1x1))
                            // break makes a row count once, however many of its measures are
                            // non-null.
                            count++
                            break
                        }
                    }
                }
            }
        }
        if (result.isNotEmpty()) {
            val header = dimensions.joinToString(",", "\n[", "]", transform = MemberMetadataCommandGetTenOfNotNullDataOfDropMembersHeaderClosure)
            // Sorting happens after collection, so the result is the first ten matches found, put
            // in order.
            result.sort()

            return header + result.joinToString("", "", "")
        }
        return ""
    }

    /**
     * For a partition dimension the member builders are removed outright and the collection is
     * renumbered. Otherwise each builder is only marked deleted.
     */
    private fun dropMemberFromMetadata(dimName: String, dropMembers: Array<Member>, isPartitionDimension: Boolean) {
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val dimBuilder = writerContext.cubeBuilder.dimensions[dimName]
            val memberBuilders = dimBuilder.members

            memberBuilders.buildNameIndexes()
            for (dropMember in dropMembers) {
                val memberBuilder = memberBuilders[dropMember.name]

                if (isPartitionDimension) {
                    memberBuilders.remove(memberBuilder.name)
                } else {
                    memberBuilder.markIsDeleted()
                }
            }

            if (isPartitionDimension) {
                // This also drops any builder already carrying the deleted mark, before
                // resetFixedNumber runs on what remains.
                memberBuilders.removeIf { it.isDeleted }
                memberBuilders.resetFixedNumber()
            }

            val dropMemberNames = dropMembers.map { it.name }.toHashSet()

            // A default member that is being dropped is cleared to an empty name.
            if (dimBuilder.defaultMemberName.isNotEmpty() && dropMemberNames.contains(dimBuilder.defaultMemberName)) {
                dimBuilder.defaultMemberName = ""
            }

            // Factors naming dropped members are then stripped from the remaining calc expressions
            // before saving.
            deleteFactorInExp(dimBuilder, dropMemberNames)

            writerContext.save()
        }
    }

    companion object {

        /**
         * Visits every member builder in the dimension, including any marked deleted, and edits
         * only AggLambdaBuilder expressions, matching factors by name. For example, factors A, B,
         * C with B dropped leave A and C.
         */
        fun deleteFactorInExp(dimBuilder: DimensionBuilder, dropMember: HashSet<String>) {
            for (memberBuilder in dimBuilder.members) {
                val exp = memberBuilder.calcExpression
                if (exp is AggLambdaBuilder) {
                    val factorCollection = exp.factors

                    factorCollection.removeIf {
                        dropMember.contains(it.name)
                    }
                }
            }
        }

        /**
         * Same key as the literal newName that checkProperties matches; AggShieldRuleKey is the
         * key setAggShieldRule reads and matches the aggShieldRule literal there.
         */
        const val AlterNewName = "newName"
        const val AggShieldRuleKey = "aggShieldRule"
    }
}
