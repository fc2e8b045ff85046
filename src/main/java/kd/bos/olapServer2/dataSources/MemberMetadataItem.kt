/*
 * A member entry of a metadata command that adds an optional list of aggregation factors and typed
 * accessors over its inherited property bag. The factors stay null until getFactors or a setter
 * fills them. factorsResult exposes the raw value, so callers can tell an absent list from an
 * empty one.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.MemberStorageTypes

class MemberMetadataItem @JvmOverloads constructor(
    name: String = "") : MetadataItem(name) {
    @JsonProperty("factors")
    private var _factors: MutableList<AggFactorMetadataItem>? = null

    //returns nullable value
    @get:JsonIgnore
    val factorsResult: MutableList<AggFactorMetadataItem>? get() {
            return _factors
        }

    @JsonIgnore
    fun getFactors(): MutableList<AggFactorMetadataItem> {
        // On first read this creates an empty list and stores it, so later reads return that same
        // list.
        return _factors ?: mutableListOf<AggFactorMetadataItem>().also { _factors = it }
    }

    @JsonIgnore
    fun setFactors(value: MutableList<AggFactorMetadataItem>) {
        _factors = value
    }

    fun repairFactors(newFactors: MutableList<AggFactorMetadataItem>) {
        _factors = newFactors
    }

    //#region associated properties

    @get:JsonIgnore
    @set:JsonIgnore
    var storageType : MemberStorageTypes
        get() {
            // !! makes this throw when the storage type lookup yields null.
            return MemberStorageTypes.codeToStorageType(properties[storageTypeKey]!!)
        }
        set(value) {
            // Stored is saved as an empty string; every other type is saved by its code.
            if (value == MemberStorageTypes.Stored) {
                properties[storageTypeKey] = ""
            } else {
                properties[storageTypeKey] = value.code!!
            }
        }

    @get:JsonIgnore
    @set:JsonIgnore
    var memberAggShieldRule: String
        get() {
            // !! makes this throw when no shield rule is stored.
            return (properties["aggShieldRule"])!!
        }
        set(value) {
            (properties["aggShieldRule"]) = value
        }

    //#endregion

    //#region static const

    companion object {
        const val storageTypeKey: String = "storageType"
    }

    //#endregion
}
