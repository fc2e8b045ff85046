/*
 * Builds a Query against a cube's metadata. Every added filter is ANDed into query.filter, and
 * each select field name is resolved first as a dimension, then as a measure. parseCommand applies
 * a command's filters, copies its top and dynamic-calculation flags, then adds its dimension and
 * measure names.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.In
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.tools.Res

class QueryBuilder(private val cubeMetadata: Cube,

    val query: Query

) {

    constructor(cubeMetadata: Cube) : this(cubeMetadata, Query())


    /**
     * When no filter exists, the new one becomes the filter. Otherwise it is joined to the old one
     * through and().
     */
    private fun addFilterCore(filter: DimensionFilter) {
        check(filter)
        val oldFilter = query.filter
        val newFilter =
            if (oldFilter == null) filter
            else oldFilter.and(filter)
        query.filter = newFilter
    }

    /**
     * Filters with no members are rejected, and the dimension is passed into the message.
     */
    private fun check(filter: DimensionFilter) {
        if (filter.members.isEmpty()) {
            throw Res.getRuntimeException( Res.QueryTaskBuilderException_1, filter.dimension)
        }
    }



    fun addFilter(dimension: Dimension, members: Array<Member>) {
        val newFilter = In(dimension, *members)
        addFilterCore(newFilter)
    }

    /**
     * Members are added in list order. An empty list leaves the filter empty, and check then
     * throws.
     */
    fun addFilter(dimensionName: String, memberNames: List<String>) {
        val dim = cubeMetadata.dimensions[dimensionName]
        val newFilter = DimensionFilter(dim)

        memberNames.forEach { newFilter.members.add(dim.members[it]) }
        addFilterCore(newFilter)
    }

    /**
     * Every filter is checked and cloned before joining a single AndFilter. A failing check throws
     * before query.filter changes, and an empty iterable changes nothing.
     */
    fun addFilter(filters: Iterable<DimensionFilter>) {
        val andFilter = AndFilter()
        for (filter in filters) {
            check(filter)
            andFilter.add(filter.clone())
        }
        if (andFilter.hasChildren) {
            val oldFilter = query.filter
            val newFilter =(when {
                oldFilter == null -> andFilter
                // A single DimensionFilter already set is added as one more child of the new
                // AndFilter instead of going through and().
                oldFilter is DimensionFilter -> {
                    andFilter.add(oldFilter)
                    andFilter
                }
                else -> oldFilter.and(andFilter)
            })
            query.filter = (newFilter)
        }
    }

    /**
     * 添加查询列，是维度或数值，不能是表达式
     */
    fun addSelectField(fieldName: String) {
        // Dimensions are tried first, so a name matching both a dimension and a measure is
        // selected as the dimension. A name that is already present is not added twice.
        val dim = cubeMetadata.dimensions.tryGet(fieldName)
        if (dim != null) {
            val dims = query.dimensions
            if(!dims.containsKey(fieldName))dims.add(dim)
            return
        }
        val measure = cubeMetadata.measures.tryGet(fieldName)
        if (measure != null) {
            val measures = query.measures
            if(!measures.containsKey(fieldName))measures.add(measure)
            return
        }
        // Reached only when the name matches neither a dimension nor a measure of this cube.
        throw Res.getIndexOutOfBoundsException( Res.QueryTaskBuilderException_2,fieldName,cubeMetadata.name)
    }

    fun parseCommand(command: SelectCommandInfo) {
        val dimensionNames = command.dimensions
        val measureNames = command.measures

        // Each command filter is ANDed in one at a time, so an empty one throws partway through.
        for (filter in DimensionFilterCollection.from(cubeMetadata.dimensions, command.filter)) {
            addFilterCore(filter)
        }
        query.top = command.top
        query.excludeDynamicCalcResult = command.excludeDynamicCalcResult
        query.includeDynamicMemberWhenNullFilter = command.includeDynamicMemberWhenNullFilter

        // Dimensions are added before measures, each in the command's order.
        for (dimName in  dimensionNames) addSelectField(dimName)
        for (measureName in  measureNames) addSelectField(measureName)
    }
}
