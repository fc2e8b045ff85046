/*
 * Applies create, alter and drop commands for dimensions to one cube's metadata. execute checks
 * that the command targets a dimension, validates the owner, and dispatches on the action. Each
 * change goes through a writer context from the cube's metadata storage: it edits the CubeBuilder,
 * saves, and then calls onMetadataUpdated. Create and drop also fire an event first, and after the
 * reload they delete the directories that event lists. Drop either edits the metadata in place or
 * hands the work to a rebuilder, as the event's isRebuild flag decides.
 */
package kd.bos.olapServer2.metadata

import java.io.File

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilderCollection
import kd.bos.olapServer2.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.DropDimensionEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * The command info supplies the action, names, aliases and properties; the cube workspace supplies
 * the loaded metadata, the row count and the metadata storage.
 */
class DimensionMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {
    fun execute(): CellSet? {
        // require throws IllegalArgumentException if a command of another metadata type is routed
        // here.
        require(metadataCmdInfo.metadataType == MetadataTypes.Dimension)
        val rawOwner = metadataCmdInfo.ownerUniqueName

        // validate owner
        val ownerUniqueName = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, rawOwner, MetadataTypes.Dimension)
        // Only the first element of the validated owner name is used, as the cube name in error
        // messages.
        val cubeName = ownerUniqueName[0]

        when (metadataCmdInfo.action) {
            CommandTypes.create -> createDimension(cubeName)
            CommandTypes.alter -> alterDimension()
            CommandTypes.drop -> dropDimension(cubeName)
            else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
        }
        // Every successful action returns null; all failures surface as exceptions.
        return null
    }

    private fun createDimension(cubeName: String) {
        val dimName = metadataCmdInfo.name
        StringValidator.validate(dimName)
        // Holds the directories named by the CreateDimensionEvent, which are deleted only after
        // the writer context closes and the metadata reloads.
        var cubeWorkspaceRebuild: List<File>? = null

        cubeWorkspace.metadataStorage.createWriterContext().use {
            val cubeBuilder = it.cubeBuilder

            // Name and alias clashes are checked before the add, so the check sees the cube
            // without the new dimension.
            val aliases = buildAliasesName(cubeBuilder, dimName, metadataCmdInfo.alias)
            val dimBuilder = cubeBuilder.dimensions.add(dimName)
            cubeBuilder.dimensions.resetPosition(cubeBuilder.partition)
            dimBuilder.aliases = aliases

            val rowCount = cubeWorkspace.rowCount
            val defMemberName = metadataCmdInfo.defaultMemberName

            if (defMemberName.isNotEmpty()) {
                StringValidator.validateMember(defMemberName)

                val defMember = dimBuilder.members.add(defMemberName)
                // On an empty cube the default member is added but keeps no fixed number.
                if (rowCount > 0) {
                    // existing rows are assigned to the default member
                    defMember.fixedNumber = 0
                }
            } else if (rowCount > 0 && !metadataCmdInfo.allowNull) {
                // Rows that already exist would have neither a default member nor permission to be
                // null in the new dimension.
                throw RuntimeException("Create dimension($dimName at $cubeName) error, should set AllowNull = true if not set DefaultMemberName.")
            }

            dimBuilder.allowNull = metadataCmdInfo.allowNull
            dimBuilder.defaultMemberName = defMemberName
            dimBuilder.continuousData = metadataCmdInfo.dimensionContinuousData
            dimBuilder.repair()

            // the new dimension takes the index format of the first dimension
            var indexFormat = ""
            if (cubeBuilder.dimensions.size > 0) {
                // Read after the add and resetPosition, so the format comes from whichever
                // dimension is first in the new order, possibly the new one.
                val firstDim = cubeBuilder.dimensions.get(0)
                indexFormat = firstDim.indexFormat
            }
            dimBuilder.indexFormat = indexFormat

            dimBuilder.repairProperties()

            // The event receives the current row count; its handlers may fill deleteDirs.
            val event = CreateDimensionEvent(dimBuilder, rowCount)
            cubeWorkspace.metadataStorage.invokeEvent(event)
            cubeWorkspaceRebuild = event.deleteDirs

            // Save is the last step inside use, so any exception above leaves the stored metadata
            // unchanged.
            it.save()
        }
        cubeWorkspace.onMetadataUpdated()
        cubeWorkspaceRebuild?.forEach { path ->
            val success = path.deleteRecursively()
            // deleteRecursively returns false on a partial failure, and require then throws after
            // the metadata has already been saved.
            require(success)
        }
    }

    private fun alterDimension() {
        cubeWorkspace.metadataStorage.createWriterContext().use {
            val cubeBuilder = it.cubeBuilder
            // With no items, the command's own name and properties are used; otherwise every item
            // is altered in the same context and saved once.
            if (metadataCmdInfo.items.isEmpty()) {
                alterDimension(metadataCmdInfo.name, metadataCmdInfo.properties, cubeBuilder)
            } else {
                for (item in metadataCmdInfo.items) {
                    alterDimension(item.name, item.properties, cubeBuilder)
                }
            }
            it.save()
        }
        cubeWorkspace.onMetadataUpdated()
    }

    /**
     * Only the key "alias" is accepted; any other key throws NotSupportedException, and since
     * saving happens in the caller, earlier changes are not stored.
     */
    private fun alterDimension(name: String, properties: PropertyBag, cubeBuilder: CubeBuilder) {
        for ((key, value) in properties) {
            when (key) {
                "alias" -> {
                    val dimBuilder = cubeBuilder.dimensions[name]
                    val aliases = IAliasedItem.Utils.splitAliasFromCommand(name, value)

                    for (item in aliases) {
                        StringValidator.validate(item)
                    }

                    // The aliases are cleared before the clash check so the check does not match
                    // this dimension's current aliases; a clash throws with them left empty in the
                    // unsaved builder.
                    dimBuilder.aliases = emptyList()
                    for (item in aliases) {
                        val d = cubeBuilder.dimensions.tryGet(item)
                        // m is the dimension match if there is one, otherwise the measure match.
                        val m = d ?: cubeBuilder.measures.tryGet(item)
                        if (m != null)
                            throw Res.getRuntimeException(Res.DimensionMetadataCommandException_1, item, cubeBuilder.name)
                    }
                    dimBuilder.aliases = aliases
                }
                else -> throw Res.getNotSupportedException(Res.MemberMetadataCommandException_6, key)
            }
        }
    }

    private fun dropDimension(cubeName: String) {
        val dimName = metadataCmdInfo.name
        val cubeDef = cubeWorkspace.metadata
        // Existence and the checks below use the loaded metadata, not a builder.
        if (!cubeDef.dimensions.contains(dimName)) {
            throw Res.getRuntimeException(Res.DimensionMetadataCommandException_2, dimName, cubeName)
        }
        val dimension = cubeDef.dimensions[dimName]
        var isPartitionDimension = false
        var partitionDimensionCount = 0
        // When partitioning is off, both values stay at false and zero.
        if (cubeDef.enabledPartition) {
            partitionDimensionCount = cubeDef.partition.partitionDimensions.count
            isPartitionDimension = cubeDef.partition.partitionDimensions.contains(dimension)
        }

        // the last dimension outside the partition dimensions cannot be dropped
        if (!isPartitionDimension && cubeDef.dimensions.count - partitionDimensionCount == 1) {
            // Example: with 3 dimensions of which 2 are partition dimensions, dropping the
            // non-partition one gives 3 - 2 = 1 and throws.
            throw Res.getRuntimeException(Res.DimensionMetadataCommandException_3, dimension.name, cubeName)
        }
        // A dimension used by the valid filter collection cannot be dropped.
        if (cubeDef.validFilterCollection.contains(dimension)) {
            throw Res.getRuntimeException(Res.DimensionMetadataCommandException_4, dimName, cubeName)
        }

        // The flag tells handlers whether the cube has no rows; they decide isRebuild and
        // deleteDirs.
        val e = DropDimensionEvent(olapWorkspace, cubeWorkspace, dimension, cubeWorkspace.rowCount == 0L, isPartitionDimension)
        cubeWorkspace.metadataStorage.invokeEvent(e)

        if (!e.isRebuild) {
            cubeWorkspace.metadataStorage.createWriterContext().use {
                val cubeBuilder = it.cubeBuilder
                cubeBuilder.dimensions.remove(dimName)
                if (e.isPartitionDimension) {
                    // Dropping a partition dimension needs a dimension-based partition builder;
                    // any other builder type throws.
                    val builder = cubeBuilder.partition as? DimensionPartitionBuilder
                            ?: throw NotSupportedException()
                    // Example: partition dimensions [Entity, Year] with Year dropped become
                    // [Entity]; dropping the last one removes the partition.
                    val nameBuilder = builder.dimensions.filter { n -> n != dimName }
                    if (nameBuilder.isEmpty()) {
                        // remove the partition definition
                        cubeBuilder.partition = null
                    } else {
                        builder.dimensions = nameBuilder.toTypedArray()
                    }
                }
                // Positions are recomputed after both the removal and any change to the partition.
                cubeBuilder.dimensions.resetPosition(cubeBuilder.partition)

                // remove dimension in AggShieldRuleBuilderCollection
                removeDimensionInAggShieldBuilder(cubeBuilder.aggShieldRules, dimName)

                it.save()
            }
        } else {
            // use closes the rebuilder even if rebuild throws.
            val rebuilder = DropDimensionCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, dimension, isPartitionDimension)
            rebuilder.use { it.rebuild() }
        }

        // Reload runs on both paths before the event's directories are deleted.
        cubeWorkspace.onMetadataUpdated()
        val cubeWorkspaceRebuild = e.deleteDirs
        if (cubeWorkspaceRebuild != null) {
            for (path in cubeWorkspaceRebuild) {
                val success = path.deleteRecursively()
                require(success)
            }
        }
    }

    companion object {
        /**
         * Black-list rules lose only the dropped name, while data-partition rules are removed
         * whole when Period or Year is dropped. Rule names are collected first and removed after
         * the loop, so the collection is not changed while it is iterated.
         */
        fun removeDimensionInAggShieldBuilder(aggShieldRules: AggShieldRuleBuilderCollection, dropDimensionName: String) {
            val removeRuleNames = ArrayList<String>()
            for (aggShieldRuleBuilder in aggShieldRules) {
                if (aggShieldRuleBuilder is AggShieldRuleBlackListBuilder) {
                    // drop the dimension from the black list items
                    val items = aggShieldRuleBuilder.items
                    if (items.contains(dropDimensionName)) {
                        // Example: items [Period, Entity] with Entity dropped become [Period].
                        val nameBuilder = items.filter { n -> n != dropDimensionName }
                        aggShieldRuleBuilder.items = nameBuilder.toTypedArray()
                    }
                } else if (aggShieldRuleBuilder is AggShieldRuleDataPartitionBuilder) {
                    // data partition rules are removed when Period or Year is dropped
                    if (dropDimensionName == "Period" || dropDimensionName == "Year") {
                        removeRuleNames.add(aggShieldRuleBuilder.name)
                    }
                }
            }
            for (name in removeRuleNames) {
                aggShieldRules.remove(name)
            }
        }

        /**
         * Validates the base name and each split alias against existing dimensions and measures,
         * then returns the aliases for the caller to assign.
         */
        fun buildAliasesName(cubeBuilder: CubeBuilder, name: String, alias: String?): Collection<String> {
            checkName(cubeBuilder, name)
            val aliases = IAliasedItem.Utils.splitAliasFromCommand(name, alias)
            for (n in aliases) {
                checkName(cubeBuilder, n)
            }
            return aliases
        }

        private fun checkName(cubeBuilder: CubeBuilder, name: String) {
            StringValidator.validate(name)
            // Dimensions are checked before measures, so a name used by both reports the dimension
            // error.
            if (cubeBuilder.dimensions.contains(name)) {
                throw Res.getRuntimeException(Res.DimensionMetadataCommandException_1, name, cubeBuilder.name)
            }
            if (cubeBuilder.measures.contains(name)) {
                throw Res.getRuntimeException(Res.MeasureMetadataCommandException_1, name, cubeBuilder.name)
            }
        }
    }
}
