/*
 * Holds a cube's dimensions, measures, properties, partition settings and rules, and derives views
 * from them. When partitioning is enabled, construction also builds a sub cube without the
 * partition dimensions, and per-partition lookups return it. The valid-data rules can be turned
 * into a dimension filter collection. The cube can also be written as a small JSON document of
 * names. The name is checked by StringValidator before anything else is built.
 */
package kd.bos.olapServer2.metadata

import com.fasterxml.jackson.annotation.JsonPropertyOrder
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.StringValidator

/**
 * Cube
 */
class Cube(
        xId: Int,
        name: String,
        val dimensions: DimensionCollection,
        val measures: MeasureCollection,
        val properties: PropertyValueCollection,
        val partition: ICubePartitionMetadata,
        val aggRules: AggShieldRuleCollection,
        val validDataRules: ValidDataRuleCollection) : NamedMetadata(xId, name) {

    init {
        StringValidator.validate(name)
    }

    // 子 cube 只保留非分区维度
    private val _subCube: Cube? = if (EmptyCubePartitionMetadata == partition) {
        // Without partitioning there is no sub cube, and getPartitionCubeMetadata throws.
        null
    } else {
        // Any partition other than the empty one must be a PartitionMetadata, so its partition
        // dimension count can be read.
        require(partition is PartitionMetadata)
        val subCubeName = name
        // The sub cube keeps the leading dimensions: with 5 dimensions and 2 partition dimensions
        // it keeps indexes 0 to 2.
        val subCubeDimensionSize = dimensions.count - partition.partitionDimensions.count
        val subCubeId = xId// 子分区 id 跟随主分区
        // The sub cube shares measures, properties and rules, but gets the empty partition, so its
        // own _subCube is null and building stops after one level.
        Cube(subCubeId, subCubeName, DimensionCollection(Array(subCubeDimensionSize, { i -> dimensions[i] }), subCubeName), this.measures, properties, EmptyCubePartitionMetadata, aggRules, validDataRules)
    }

    val enabledPartition get() = EmptyCubePartitionMetadata != partition

    fun getCaption(): String {
        // An empty caption property falls back to the cube name.
        return properties.get("caption").let { if (it == "") this.name else it }
    }

    fun getDescription() = properties.get("description")

    /**
     * Returns the same sub cube for any partitionItem, and throws NotSupportedException when the
     * cube is not partitioned.
     */
    fun getPartitionCubeMetadata(partitionItem: IPartitionItem): Cube {
        return _subCube ?: throw NotSupportedException()
    }

    /**
     * Rebuilt on every access. Each filter item of each valid set in each rule becomes one
     * name-based DimensionFilterItem. Any rule that is not a DefaultValidDataRule makes the whole
     * getter throw.
     */
    val validFilterCollection: DimensionFilterCollection get() {
        val dimensionFilters = mutableListOf<DimensionFilterItem>()
        for (it in validDataRules) {
            if (it !is DefaultValidDataRule) {
                throw NotSupportedException()
            }
            for (validSet in it.validSets) {
                for (it1 in validSet.filterItems) {
                    val name = it1.dimension.name
                    val list = it1.members.map { it.name }.toMutableList()
                    dimensionFilters.add(DimensionFilterItem(name, list))
                }
            }
        }
        return DimensionFilterCollection.from(dimensions, dimensionFilters)
    }

    override fun toString(): String {
        return "Cube:${this.name} (Dimensions=${this.dimensions.count},Measures=${this.measures.count}),validDataRules=${this.validDataRules.count},aggShieldRules=${this.aggRules.count}"
    }

    /**
     * Writes names only: each dimension with its member names, then each measure name, in
     * collection order.
     */
    fun toJsonV1(): String {
        val jCube = JCube(this.name)
        for (d in dimensions) {
            val jDim = JDimension(d.name)
            for (m in d.members) {
                jDim.members.add(JMember(m.name))
            }
            jCube.dimensions.add(jDim)
        }

        for (m in measures) {
            jCube.measures.add(JMeasure(m.name))
        }

        val s = JsonHelper.mapper.writeValueAsString(jCube)
        return s
    }

    /**
     * Fixes the JSON key order so the output is stable; for example dimensions come before
     * measures, and name comes last.
     */
    @JsonPropertyOrder("dimensions", "measures", "name")
    private class JCube(val name: String) {
        val dimensions = mutableListOf<JDimension>()
        val measures = mutableListOf<JMeasure>()
    }

    @JsonPropertyOrder("members", "name")
    private class JDimension(val name: String) {
        val members = mutableListOf<JMember>()
    }

    private class JMeasure(val name: String)
    private class JMember(val name: String)


    companion object {
        val metadataRequireServerMinVersion = Version(8, 0)
    }
}
