/*
 * Holds a cube's aggregation shield rule builders, each stored item wrapped by
 * AggShieldRuleBuilder.select, and can fill itself from a built rule collection.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.AggShieldRuleCollection
import kd.bos.olapServer2.metadata.builds.CubeBuilder.Companion.cubeName
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class AggShieldRuleBuilderCollection(items: XObjectList)
    : MetadataBuilderCollection<AggShieldRuleBuilder>(items, { x -> AggShieldRuleBuilder.select(x) }) {

    override val parentName: String get() = "Cube[${items.cubeName}]"

    fun from(source: AggShieldRuleCollection) {
        source.forEach {
            // Sources for which from returns null are skipped.
            this.add(AggShieldRuleBuilder.from(it) ?: return@forEach)
        }
    }
}
