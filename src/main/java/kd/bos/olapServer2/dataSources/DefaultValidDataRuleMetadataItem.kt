/*
 * A valid-data rule whose allowed combinations are a list of ValidSet. The list is created empty
 * on first read, so the getter does not return null.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class DefaultValidDataRuleMetadataItem(name: String) : ValidDataRuleMetadataItem(name) {

    constructor() : this("")

    @JsonProperty("validSets")
    private var _validSets: MutableList<ValidSet>? = null
    @get:JsonIgnore
    @set:JsonIgnore
    var validSets: MutableList<ValidSet>
        get() {
            if (_validSets == null) _validSets = ArrayList<ValidSet>()
            return _validSets!!
        }
        set(value) { _validSets = value }

    /**
     * Appends the sets in argument order, keeps duplicates, and returns this for chaining.
     */
    fun addItems(vararg setList: ValidSet): ValidDataRuleMetadataItem {
        for (it in setList) { validSets.add(it) }
        return this
    }
}
