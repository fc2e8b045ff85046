/*
 * Applies a valid-data-rule metadata command to a cube workspace. execute checks the command type
 * and owner and opens a metadata writer context. It then dispatches on the action, where only
 * repair is accepted, and saves. Afterwards it refreshes the workspace and rebuilds the
 * invalid-data minimum bitmap when the cube holds rows and rules existed before or after.
 * repairValidDataRule first turns every command item into a validated builder, then empties the
 * cube's rule list and adds the new builders.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.DefaultValidDataRuleMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.ValidDataRuleMetadataItem
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.ValidDataRuleBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

internal class ValidDataRuleMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo, cubeWorkspace: CubeWorkspace) {

    private val cubeWorkspace: CubeWorkspace = cubeWorkspace

    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.ValidDataRule)
        // The first entry of the validated owner list is taken as the cube name, which
        // repairValidDataRule later requires to equal the builder's name.
        val list = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metadataCmdInfo.ownerUniqueName, MetadataTypes.ValidDataRule)
        val cubeName = list[0]
        // Captured before the change so that removing every rule still triggers the bitmap rebuild
        // below.
        val beforeRuleCount = cubeWorkspace.metadata.validDataRules.count
        // use closes the context even when the repair throws; save is reached only when no
        // exception was raised, so a rejected item skips the save.
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            when (metadataCmdInfo.action) {
                CommandTypes.repair -> this.repairValidDataRule(cubeBuilder, cubeName)
                else -> throw Res.getRuntimeException(Res.CommonException_7, *arrayOf<Any>(metadataCmdInfo.action))
            }
            context.save()
        }

        // Called after the context is closed; the rule count compared on the next lines is read
        // from cubeWorkspace.metadata after this call.
        cubeWorkspace.onMetadataUpdated()
        val rowCount = cubeWorkspace.rowCount
        // Example: with 0 rows nothing is rebuilt; with rows, 2 rules before and 0 after still
        // rebuilds, while 0 before and 0 after skips it.
        if (rowCount > 0L && (beforeRuleCount > 0 || cubeWorkspace.metadata.validDataRules.count > 0)) {
            InvalidDataMinBitmapBuilder(cubeWorkspace).build()
        }

        // The command produces no result set.
        return null
    }

    // Replaces all valid data rules of the cube with the rules carried by the command.
    private fun repairValidDataRule(cubeBuilder: CubeBuilder, cubeName: String) {
        require(cubeBuilder.name == cubeName)
        val rules = ArrayList<ValidDataRuleBuilder>()
        // All items are converted and validated before any existing rule is removed, so a bad item
        // throws while the builder's old rules are still in place.
        val itemIterator = metadataCmdInfo.items.iterator()
        while (itemIterator.hasNext()) {
            val item = itemIterator.next()
            if (item is ValidDataRuleMetadataItem) {
                val ruleName = item.name
                StringValidator.validate(ruleName)
                val builder = this.createValidDataRuleBuilder(cubeBuilder, item)
                builder.validate(cubeWorkspace.metadata)
                rules.add(builder)
            } else {
                // Any item that is not a ValidDataRuleMetadataItem aborts the whole repair.
                throw Res.getRuntimeException(Res.ValidDataRuleMetadataCommandException_1, *arrayOf<Any>(cubeBuilder.name, this.metadataCmdInfo))
            }
        }

        // Names are copied into a separate list first, so removal does not modify the collection
        // being iterated.
        val removeRules = cubeBuilder.validDataRules.map { it.name }
        val ruleNameIterator = removeRules.iterator()

        while(ruleNameIterator.hasNext()) {
            val it = ruleNameIterator.next()
            cubeBuilder.validDataRules.remove(it)
        }

        require(cubeBuilder.validDataRules.size == 0)
        // An empty item list therefore leaves the cube with no rules.
        cubeBuilder.validDataRules.addAll(rules)
    }

    /**
     * Only DefaultValidDataRuleMetadataItem is supported; every other item kind throws.
     */
    private fun createValidDataRuleBuilder(cubeBuilder: CubeBuilder, item: ValidDataRuleMetadataItem): ValidDataRuleBuilder {
        val cube = cubeWorkspace.metadata
        if (item is DefaultValidDataRuleMetadataItem) {
            return DefaultValidDataRuleBuilder.from(item, cube, cubeBuilder, metadataCmdInfo)
        } else {
            throw Res.getRuntimeException(Res.ValidDataRuleMetadataCommandException_1, *arrayOf<Any>(cubeBuilder.name, this.metadataCmdInfo))
        }
    }
}
