/*
 * Describes a save request as three lists (dimension names, measure names and fixed dimension
 * pairs) plus three optional flags. Jackson builds it through the annotated constructor, and code
 * builds it with the no-argument constructor followed by the chained add methods. Each flag is
 * backed by a nullable private field that Jackson reads and writes, while callers use a Boolean
 * view that reads null as false.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.tools.Res

open class SaveCommandInfo
@JsonCreator constructor(
        @JsonProperty("dimensions")
        var dimensions: MutableList<String>,
        @JsonProperty("measures")
        var measures: MutableList<String>,
        @JsonProperty("fixedDimensions")
        var fixedDimensions: MutableList<FixedDimension>
)
    : CommandInfo() {
    constructor()
            : this(ArrayList<String>(), ArrayList<String>(), ArrayList<FixedDimension>())

    fun addDimensions(vararg dimensions: String): SaveCommandInfo {
        this.dimensions.addAll(dimensions)
        return this
    }

    fun addMeasures(vararg measures: String): SaveCommandInfo {
        this.measures.addAll(measures)
        return this
    }

    fun addFixedDimension(vararg fixedDim: String): SaveCommandInfo {
        // Values arrive as name, value pairs, so any odd count throws, while an empty call passes
        // and adds nothing.
        if (fixedDim.size == 1 || fixedDim.size % 2 == 1) throw Res.getRuntimeException(Res.SaveCommandInfoException_1)
        // Steps by two, so ("Year", "2020", "Entity", "E1") yields two FixedDimension items,
        // Year/2020 and Entity/E1.
        for (i in 0..fixedDim.size - 1 step 2) {
            val fixedItem = FixedDimension(
                    fixedDim[i],
                    fixedDim[i + 1])
            fixedDimensions.add(fixedItem)
        }
        return this
    }

    @JsonProperty("isIncrement")
    private var _isIncrement: Boolean? = null
    @get:JsonIgnore
    @set:JsonIgnore
    var isIncrement: Boolean
        get() = _isIncrement ?: false
        set(value) {
            // False is stored as null, so setting the flag through this property leaves the
            // serialized field holding only true or null.
            _isIncrement = if (value) true else null
        }

    @JsonProperty("disallowDynamicData")
    private var _disallowDynamicData: Boolean? = null
    @get:JsonIgnore
    @set:JsonIgnore
    var disallowDynamicData: Boolean
        get() = _disallowDynamicData ?: false
        set(value) {
            _disallowDynamicData = if (value) true else null
        }

    @JsonProperty("disallowInvalidData")
    private var _disallowInvalidData: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var disallowInvalidData: Boolean
        get() = _disallowInvalidData ?: false
        set(value) {
            _disallowInvalidData = if (value) true else null
        }
}
