/*
 * A subclass of SaveCommandInfo that adds no members; both constructors only forward the three
 * lists, so it carries the same JSON fields and flags as its base.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class SaveCommandInfoV1
@JsonCreator constructor(
        @JsonProperty("dimensions") dimensions: MutableList<String>,
        @JsonProperty("measures") measures: MutableList<String>,
        @JsonProperty("fixedDimensions") fixedDimensions: MutableList<FixedDimension>
)
    : SaveCommandInfo(dimensions, measures, fixedDimensions) {
    constructor() : this(ArrayList(), ArrayList(), ArrayList())
}
