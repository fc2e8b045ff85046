/*
 * A select command that turns on the inherited excludeNull flag. It copies the given lists into
 * mutable ones for the superclass and is registered as "distinctSelect.v1".
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 描述：消除空格的查询命令
 */
class DistinctSelectCommandInfo @JsonCreator private constructor(@JsonProperty("dimensions") dimensions: List<String>,
                                                                 @JsonProperty("measures") measures: List<String>,
                                                                 @JsonProperty("filter") filter: List<DimensionFilterItem>
) : SelectCommandInfo(dimensions.toMutableList(), measures.toMutableList(), filter.toMutableList()) {

    /**
     * Runs after the superclass constructor, so the flag is set on both the JSON path and the
     * no-argument path.
     */
    init {
        excludeNull = true
    }

    constructor() : this(ArrayList(), ArrayList<String>(), ArrayList<DimensionFilterItem>())
}
