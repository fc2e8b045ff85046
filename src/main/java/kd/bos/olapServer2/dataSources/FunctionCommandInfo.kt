/*
 * Asks a computing unit to run a custom service by name, with string parameters.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.common.PropertyBag

/**
 * 描述：计算单元自定义服务的命令
 */
class FunctionCommandInfo(
    @JsonProperty("name") val name: String) : CommandInfo() {

    @JsonProperty("parameters")
    private var _parameters: HashMap<String, String>? = null

    /**
     * Built on first access; if no parameters map was read, an empty one is created and wrapped.
     */
    @get:JsonIgnore
    val parameters: PropertyBag by lazy {
        if (_parameters== null) { _parameters = HashMap<String, String>() }
        return@lazy PropertyBag(_parameters!!)
    }
}
