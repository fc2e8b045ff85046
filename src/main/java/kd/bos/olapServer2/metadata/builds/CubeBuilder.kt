/*
 * Holds an editable description of a cube inside an XObject tree and turns it into an immutable
 * Cube. Every property reads or writes a registered field of the wrapped XObject, and the
 * collection properties are only lazy wrappers over that object's lists. A builder either starts
 * empty, which is how Jackson creates it, or is copied from an existing Cube. It can then be
 * repaired and built. build relies on fixed ordering: dimensions sorted by position, partition
 * dimensions in the last positions, and member builders matching built members by position and
 * global ID.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSetter
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.AggShieldRuleCollection
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.EmptyCubePartitionMetadata
import kd.bos.olapServer2.metadata.MeasureCollection
import kd.bos.olapServer2.metadata.PartitionMetadata
import kd.bos.olapServer2.metadata.ValidDataRuleCollection
import kd.bos.olapServer2.metadata.xBuilds.XMember
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class CubeBuilder(
        @field:JsonIgnore
        val x: XObject
) {

    /**
     * Jackson uses this constructor: a fresh root XObject with no parent, named RootName and with
     * id -1.
     */
    @JsonCreator
    constructor() : this(XObject(null, RootName, -1))

    constructor(source: Cube) : this() {
        // The copy runs inside XObject.loading with the source cube's xId, so that id is the one
        // the x object is built under.
        XObject.loading(x, source.xId) {
            name = source.name
            dimensions.from(source.dimensions)
            measures.from(source.measures)
            partition = PartitionBuilder.from(source.partition)
            aggShieldRules.from(source.aggRules)
            validDataRules.from(source.validDataRules)
            properties.from(source.properties)
        }
    }

    fun repair() {
        // Dimensions are repaired against the current partition first, then each measure's global
        // ID is repaired.
        dimensions.repair(this.partition)

        for (e in measures) {
            e.repairGlobalID()
        }
    }

    var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) = x.setValue(NAME_FIELD, value)

    /**
     * Hidden from JSON because the private getPropertiesForJson and setPropertiesForJson map the
     * same list to a name-to-value map.
     */
    @get:JsonIgnore
    val properties: PropertyValueBuilderCollection
            by lazy {
                PropertyValueBuilderCollection(x.getValue(PROPERTIES_FIELD) as XObjectList)
            }

    val dimensions: DimensionBuilderCollection
            by lazy {
                DimensionBuilderCollection(x.getValue(DIMENSIONS_FIELD) as XObjectList)
            }

    val measures: MeasureBuilderCollection
            by lazy {
                MeasureBuilderCollection(x.getValue(MEASURES_FIELD) as XObjectList)
            }

    val aggShieldRules: AggShieldRuleBuilderCollection
            by lazy {
                AggShieldRuleBuilderCollection(x.getValue(AGGSHIELDRULES_FIELD) as XObjectList)
            }

    val validDataRules: ValidDataRuleBuilderCollection by lazy {
        ValidDataRuleBuilderCollection(x.getValue(VALIDDATARULES_FIELD) as XObjectList)
    }

    /**
     * Reads and writes go through PartitionBuilder.select, so the stored XObject and the returned
     * builder are both converted by that one function, and either may be null.
     */
    var partition: PartitionBuilder?
        get() = PartitionBuilder.select(x.getValueWithNull(PARTITION_FIELD) as XObject?)
        set(value) {
            x.setValue(PARTITION_FIELD, PartitionBuilder.select(value))
        }

    @JsonGetter("properties")
    private fun getPropertiesForJson(): HashMap<String, String>? {
        return getPropertiesFromXObject()
    }

    @JsonSetter("properties")
    private fun setPropertiesForJson(value: HashMap<String, String>?) {
        updateToXObject(value)
    }

    @Suppress("UNCHECKED_CAST")
    private fun getPropertiesFromXObject(): HashMap<String, String>? {
        val list = x.getValue(PROPERTIES_FIELD) as XObjectList
        // An empty list gives null rather than an empty map.
        if (list.isNotEmpty()) {
            val result = HashMap<String, String>()
            for (item in MetadataBuilderCollection<PropertyValueBuilder>(list, CubeBuilderGetPropertiesFromXObjectItemsClosure)) {
                result[item.name] = item.value
            }

            return result
        }

        return null
    }

    private fun updateToXObject(source: HashMap<String, String>?) {
        @Suppress("UNCHECKED_CAST")
        val target = x.getValue(PROPERTIES_FIELD) as XObjectList
        // A null map clears every stored property.
        if (source == null) {
            target.clear()
            return
        }

        val targetNameSet = HashSet<String>()
        // The closure gets the incoming map and fills targetNameSet while it decides which
        // existing entries to remove. Only names not in that set are then appended as new
        // PropertyValueBuilder entries.
        target.removeIf(CubeBuilderUpdateToXObjectClosure(targetNameSet, source))

        for ((name, value) in source) {
            if (!targetNameSet.contains(name)) {
                target.add(PropertyValueBuilder(name, value).x)
            }
        }
    }

    fun build(): Cube {
        val cubeName = this.name

        // Sorting here changes the stored dimension order, and the position checks further down
        // depend on it.
        dimensions.sortByPosition()
        // Any partition that is not a DimensionPartitionBuilder throws NotSupportedException. No
        // partition means no partition dimensions.
        val partitionDimensions: Array<String>? = if (this.partition != null) {
            (this.partition as? DimensionPartitionBuilder)?.dimensions
                    ?: throw NotSupportedException()
        } else {
            null
        }
        val dimCol = DimensionCollection(
                Array(dimensions.size) { dimensions[it].build() },
                cubeName)
        // Each measure is built with its list index.
        val measureArray = Array(measures.size) { measures[it].build(it) }

        val partitionMetadata = if (partitionDimensions != null && partitionDimensions.isNotEmpty()) {
            // Partition dimensions must be the trailing dimensions, in the listed order. For
            // example, with 5 dimensions and 2 partition dimensions, subCubeDimensionSize is 3, so
            // the first must sit at position 3 and the second at 4, or require throws.
            val subCubeDimensionSize = dimCol.count - partitionDimensions.size
            val partitionDims = Array(partitionDimensions.size) {
                val dim = dimCol[partitionDimensions[it]]
                require(dim.position == subCubeDimensionSize + it)
                dim
            }

            // The partition metadata takes its id from the partition builder's XObject.
            PartitionMetadata.create(partition!!.x.id, partitionDims)
        } else {
            // This branch covers both a null partition and one with an empty dimension array.
            EmptyCubePartitionMetadata
        }

        val aggShieldRuleCollection =
                AggShieldRuleCollection(
                        Array(aggShieldRules.size) { aggShieldRules[it].build(dimCol) },
                        this.name)

        // 校验维度位置并构建成员的汇总屏蔽规则
        for (i in 0 until dimCol.count) {
            val dimension = dimCol[i]
            // dimCol is built from the sorted builders, so index i of dimCol and dimensions[i]
            // refer to the same dimension only when this holds.
            require(dimension.position == i)

            val memberBuilders = dimensions[i].members
            for (member in dimension.members) {
                @Suppress("UNCHECKED_CAST")
                val memberBuilder = memberBuilders[member.position]
                // A member builder is looked up by the built member's position, and its globalID
                // must match, or require throws.
                require(memberBuilder.globalID == member.globalID)
                // This needs aggShieldRuleCollection and dimCol, so it runs after both are fully
                // built.
                memberBuilder.buildAggShieldRule(member as XMember, aggShieldRuleCollection, dimCol)
            }
        }

        val validDataRuleCollection =
                ValidDataRuleCollection(
                        Array(validDataRules.size) { validDataRules[it].build(dimCol) },
                        this.name)

        // The cube id is the wrapped XObject's id, and properties.build() converts the property
        // list.
        return Cube(x.id, cubeName, dimCol,
                MeasureCollection(measureArray, cubeName),
                properties.build(),
                partitionMetadata, aggShieldRuleCollection, validDataRuleCollection)
    }

    class ValidDataRuleBuilderCollection(items: XObjectList) : MetadataBuilderCollection<ValidDataRuleBuilder>(items, CubeBuilderValidDataRuleBuilderCollectionClosure) {

        /**
         * Reads the cube name from the XObject that owns the items list.
         */
        override val parentName: String? get() = "Cube[${items.cubeName}]"

        fun from(source: ValidDataRuleCollection) {
            // Rules for which ValidDataRuleBuilder.from returns null are skipped.
            source.forEach {
                (ValidDataRuleBuilder.from(it) ?: return@forEach).run { add(this) }
            }
        }

        //生成以成员名称表示的json格式
        fun toJsonCollection(cube: Cube): ArrayList<ValidDataRuleBuilder> {
            val ruleList = ArrayList<ValidDataRuleBuilder>()
            this.forEach {
                // Each rule is cast to DefaultValidDataRuleBuilder, so any other rule type throws
                // ClassCastException here.
                val defaultValidRule = it as DefaultValidDataRuleBuilder
                val validRuleJson = DefaultValidDataRuleBuilder(defaultValidRule.name)
                val validSetsJson = ArrayList<XValidSetBuilder>()
                defaultValidRule.validSets.forEach { validSet ->
                    val validSetJson = XValidSetBuilder()
                    validSet.filterItems.forEach {
                        val dimName = it.dimension
                        validSetJson.filterItems.add(
                                XDimensionFilterBuilder().apply {
                                    this.dimension = it.dimension
                                    this.members = it.members.map {
                                        // Each stored member string is parsed as a UUID and
                                        // swapped for that member's name in the named dimension of
                                        // the given cube.
                                        cube.dimensions[dimName].members[UUID.fromString(it)].name
                                    }.toTypedArray()
                                }
                        )
                    }
                    validSetsJson.add(validSetJson)
                }
                validRuleJson.validSets.addAll(validSetsJson)
                ruleList.add(validRuleJson)
            }
            return ruleList
        }
    }

    /**
     * Example output: a cube named Sales with 3 dimensions and 2 measures prints
     * "Sales:dimensions[3],measures[2]".
     */
    override fun toString(): String = "$name:dimensions[${dimensions.size}],measures[${measures.size}]"

    companion object {

        /**
         * These fields are registered in XSystemFieldContainer under ids 1 to 7, and every getter
         * and setter in this class reads the x object through them.
         */
        val NAME_FIELD: XField = XSystemFieldContainer
                .registerNotNullStringField("name", 1)
        val PARTITION_FIELD: XField = XSystemFieldContainer
                .registerXObjectField("partition", 2)
        val AGGSHIELDRULES_FIELD: XField = XSystemFieldContainer
                .registerXObjectListField("aggShieldRules", 3)
        val PROPERTIES_FIELD: XField = XSystemFieldContainer
                .registerXObjectListField("properties", 4)
        val DIMENSIONS_FIELD: XField = XSystemFieldContainer
                .registerXObjectListField("dimensions", 5)
        val MEASURES_FIELD: XField = XSystemFieldContainer
                .registerXObjectListField("measures", 6)
        val VALIDDATARULES_FIELD: XField = XSystemFieldContainer
                .registerXObjectListField("validDataRules", 7)

        const val RootName: String = "__root__"

        /**
         * Lets a collection wrapper read the cube name from the XObject that owns its list.
         */
        val XObjectList.cubeName: String get() = owner.getValue(NAME_FIELD) as String

        val EmptyProperties = ImmutablePropertyBag()
    }
}
