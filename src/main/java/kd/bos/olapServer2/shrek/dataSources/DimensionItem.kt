/*
 * Jackson-bound description of one dimension, read from a JSON object with "name" and "dataType"
 * keys through the annotated constructor.
 */
package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.OlapDataTypes

class DimensionItem @JsonCreator
constructor(@param:JsonProperty(value = "name") var Name: kotlin.String,
            @param:JsonProperty(value = "dataType") val dataType: OlapDataTypes) {
}
