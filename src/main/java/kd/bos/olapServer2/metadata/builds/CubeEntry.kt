/*
 * Jackson-deserializable metadata entry holding an id, a name and a string property map, which it
 * exposes read-only through an ImmutablePropertyBag.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.metadata.IMetadataItem

class CubeEntry @JsonCreator constructor(
    @JsonProperty("id") val id: Int,
    @JsonProperty("name") private val Name: String,
    @JsonSetter("properties") properties: HashMap<String, String>? = null
) : IMetadataItem {
    override val name: String
        get() = Name

    @JsonProperty("properties")
    private var _properties = if (properties.isNullOrEmpty()) null else properties

    @get:JsonIgnore
    val properties: ImmutablePropertyBag = if (_properties == null) {
        // Once construction finishes, _properties is never null.
        _properties = hashMapOf()
        ImmutablePropertyBag(_properties!!)
    } else {
        ImmutablePropertyBag(_properties!!)
    }
}
