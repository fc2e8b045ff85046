/*
 * Builds the default valid-data rule: a named list of valid sets, each a list of dimension filters
 * whose members are stored as global-ID strings, all kept in the backing XObject under one
 * registered list field. The companion `from` turns a metadata command item into this builder,
 * checking names and resolving member names to IDs. `validate` then checks the builder against a
 * cube, and `build` resolves each set against the dimensions into a `DefaultValidDataRule`.
 * `validate` accepts the rule only when some dimension filtered by every valid set has no member
 * shared between sets.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import java.util.BitSet
import java.util.UUID

import kd.bos.olapServer2.dataSources.DefaultValidDataRuleMetadataItem
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.ValidSet
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DefaultValidDataRule
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.ValidDataRule
import kd.bos.olapServer2.metadata.XValidSetCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectViewList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * 默认有效性规则构造器
 */
class DefaultValidDataRuleBuilder : ValidDataRuleBuilder {
    constructor(x: XObject) : super(x)

    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    constructor(name: String) : this() {
        this.name = name
    }

    /**
     * Copies the name and the valid sets of an existing rule into a fresh XObject, run inside
     * `XObject.loading` for the source's id.
     */
    constructor(source: DefaultValidDataRule) : this(XObject()) {
        XObject.loading(this.x, source.xId) {
            select(this)
            this.name = source.name
            this.validSets.from(source.validSets)
        }
    }

    /**
     * 有效性集合
     */
    val validSets: XValidSetBuilderCollection by lazy {
        this.x.getValue(VALIDSETS_FIELD)
                .let { items -> XValidSetBuilderCollection(items as XObjectList) }
    }

    override fun validate(cube: Cube) {
        val validSets = this.validSets

        if (validSets.isEmpty()) {
            throw Res.getRuntimeException(Res.DefaultValidDataRuleBuilderException_1, this.name)
        }

        val dimensions: DimensionCollection = cube.dimensions

        val dimIndexMapping: MutableMap<String, Int> = HashMap()
        dimensions.forEachIndexed { i, dim -> dimIndexMapping[dim.name] = i }

        // One bit per dimension index for each valid set, marking which dimensions that set
        // filters on.
        val dimByPositionSets = Array(validSets.size) {
            BitSet(dimensions.count)
        }
        // Per dimension, the summed member counts and the union of member positions over all sets;
        // comparing them detects overlap.
        val dimByPositionMemberCounts = Array(dimensions.count) { 0 }
        val dimByPositionMemberSets = Array(dimensions.count) { BitSet() }

        validSets.forEachIndexed { i, validSet ->
            validSet.filterItems.forEach { filter ->
                val dimName = filter.dimension
                // Each filter dimension must be a cube dimension; a missing name fails on the
                // non-null assertion.
                val j = dimIndexMapping[dimName]!!
                dimByPositionSets[i].set(j)
                val dim = dimensions[dimName]
                val members = dim.members
                val memberSet = BitSet(dim.members.nextUnusedPosition)
                filter.members.forEach { memberName ->
                    val memberGID = UUID.fromString(memberName)
                    memberSet.set(members[memberGID].position)
                }
                dimByPositionMemberSets[j].or(memberSet)
                // Example: on one dimension, set A holds positions {0,1} and set B holds {1,2},
                // giving a union of 3 against a count of 4, so they overlap; with B as {2} both
                // are 3.
                dimByPositionMemberCounts[j] += memberSet.cardinality()
            }
        }

        // dimensions used by every valid set; the rule is valid if one of them has no member overlap between sets
        val intersectSet = dimByPositionSets[0]
        // Narrows set 0's bitmap in place to the dimensions every set filters on.
        for (next in 1 until dimByPositionSets.size) {
            intersectSet.and(dimByPositionSets[next])
        }
        if (intersectSet.cardinality() > 0) {
            val indexSet: MutableSet<String> = HashSet()
            var dim = intersectSet.nextSetBit(0)
            // Runs once per common dimension, visiting their indices in ascending order.
            for (next in 0 until intersectSet.cardinality()) {
                val sets = dimByPositionMemberSets[dim]
                val counts = dimByPositionMemberCounts[dim]
                require(sets.cardinality() > 0)
                // Union size equal to the summed counts means no member appears in two sets on
                // this dimension, which is enough for the rule to pass.
                if (sets.cardinality() == counts) {
                    return
                }
                val dimension = dimensions[dim]
                indexSet.add(dimension.name)
                if (dim < dimensions.count - 1) ++dim
                dim = intersectSet.nextSetBit(dim)
            }
            if (indexSet.size > 0) {
                // Every common dimension has overlapping members; the message lists their names.
                throw Res.getRuntimeException(Res.DefaultValidDataRuleBuilderException_2, this.name, indexSet)
            }
        } else {
            // No dimension is filtered by all sets, so the sets cannot be told apart.
            throw Res.getRuntimeException(Res.DefaultValidDataRuleBuilderException_3, this.name)
        }
    }

    override fun build(dimensions: DimensionCollection): ValidDataRule {
        // Each stored valid-set builder is resolved against the given dimensions, in stored order;
        // the rule keeps the builder's XObject id.
        val validSetArray = Array(this.validSets.size) { this.validSets[it].build(dimensions) }
        return DefaultValidDataRule(this.x.id, this.name, XValidSetCollection(validSetArray))
    }

    /**
     * 有效性集合
     */
    class XValidSetBuilderCollection : XObjectViewList<XValidSetBuilder> {
        /**
         * The view wraps each stored XObject as an `XValidSetBuilder` on access.
         */
        constructor(items: XObjectList) : super(items, { XValidSetBuilder((it)) })

        /**
         * Appends builders converted from an already built collection; existing entries are kept.
         */
        fun from(source: XValidSetCollection) {
            for (xValidSet in source.iterator()) {
                this.add(XValidSetBuilder(xValidSet))
            }
        }
    }

    companion object {
        val VALIDSETS_FIELD: XField = XSystemFieldContainer.registerXObjectListField("validSets", 0x47f)
        /**
         * Rejects empty valid-set lists, empty filter lists, unknown or invalid dimension names,
         * empty value lists and unknown or invalid member names, each with its own message
         * including the command.
         */
        internal fun from(source: DefaultValidDataRuleMetadataItem,
                          cube: Cube,
                          cubeBuilder: CubeBuilder,
                          cmd: MetadataCommandInfo): ValidDataRuleBuilder {
            val validSets: List<ValidSet> = source.validSets
            val dimensions: DimensionCollection = cube.dimensions
            val result = DefaultValidDataRuleBuilder(source.name)
            if (validSets.isEmpty()) {
                throw Res.getRuntimeException(Res.DefaultValidDataRuleMetadataItemException_1, cmd)
            }
            for (validSet in validSets) {
                val validSetBuilder = XValidSetBuilder()
                val filters = validSet.filters
                if (filters.isEmpty()) {
                    throw Res.getRuntimeException(Res.DefaultValidDataRuleMetadataItemException_2, cmd)
                }
                for (filter: DimensionFilterItem in filters) {
                    val xDimName = filter.Name
                    StringValidator.validate(xDimName)
                    if (!dimensions.contains(xDimName)) {
                        throw Res.getRuntimeException(Res.DefaultValidDataRuleMetadataItemException_3,
                                xDimName, cubeBuilder.name, cmd)
                    }

                    val dimension = cube.dimensions[xDimName]
                    val members = dimension.members
                    val memberNames = filter.Values
                    // Collects the resolved members so their global IDs, not the given names, are
                    // what get stored.
                    val dimensionFilter = DimensionFilter(dimension)
                    if (memberNames.isEmpty()) {
                        throw Res.getRuntimeException(Res.DefaultValidDataRuleMetadataItemException_4, cmd)
                    }
                    for (memberName: String in memberNames) {
                        StringValidator.validateMember(memberName)
                        if (!members.contains(memberName)) {
                            throw Res.getRuntimeException(Res.DefaultValidDataRuleMetadataItemException_5,
                                    memberName, cubeBuilder.name, xDimName, cmd)
                        }
                        dimensionFilter.members.add(members[memberName])
                    }

                    val filterItems = validSetBuilder.filterItems
                    filterItems.add(XDimensionFilterBuilder().also {
                        it.dimension = xDimName
                        it.members = dimensionFilter.members.map { gid -> gid.globalID.toString() }.toTypedArray()
                    })
                }
                result.validSets.add(validSetBuilder)
            }
            return result
        }
    }
}
