/*
 * Describes a function's signature for JSON: name, description, whether it runs at olap or cube
 * level, its parameters and its result items. addParameter and addResult append and return the
 * same object for chaining, and the result list is created lazily. No-argument constructors on the
 * outer and nested classes let Jackson build them before setting fields.
 */
package kd.bos.olapServer2.function

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter

class FunctionInfo(
    var name: String,
    var description: String,
    var supportOlapLevel: Boolean = false,
    var supportCubeLevel: Boolean = true,
    val parameters: ArrayList<ParameterItem> = arrayListOf(),
    result: ArrayList<ResultItem>? = null
) {
    @JsonProperty("result")
    private var _result: ArrayList<ResultItem>? = result

    @JsonCreator
    constructor() : this("", "")

    /**
     * Creates and stores an empty list on first use, so addResult works even when the result was
     * null.
     */
    @JsonIgnore
    fun getResult(): ArrayList<ResultItem> {
        return _result ?: arrayListOf<ResultItem>().also { _result = it }
    }

    fun addParameter(parameter: ParameterItem): FunctionInfo {
        parameters.add(parameter)
        return this
    }

    fun addResult(resultItem: ResultItem): FunctionInfo {
        getResult().add(resultItem)
        return this
    }

    class ParameterItem(
        var name: String,
        var description: String,
        var type: String,
        var require: Boolean,
        @JsonIgnore
        private var _isList: Boolean
    ) {
        /**
         * Short form: type defaults to string, and require and isList are both false.
         */
        constructor(name: String, description: String, type: String = TypeString) :
                this(name, description, type, false, false)

        constructor() : this("", "")

        /**
         * The backing field is ignored by Jackson, so isList is read and written as JSON through
         * these two accessors.
         */
        @JsonGetter("isList")
        fun isList(): Boolean {
            return _isList
        }

        @JsonSetter("isList")
        fun setList(value: Boolean) {
            _isList = value
        }
    }

    class ResultItem(
        var name: String,
        var description: String?,
        var type: String
    ) {
        constructor() : this("", null, "")
    }

    /**
     * Type names stored in ParameterItem.type and ResultItem.type, such as TypeJson for the
     * getFactors result.
     */
    companion object {
        const val TypeString: String = "string"
        const val TypeBool: String = "bool"
        const val TypeInt: String = "int"
        const val TypeLong: String = "long"
        const val TypeJson: String = "json"
    }
}
