/*
 * Jackson-bound dimension entry in the V1 shape: a "name" plus a "members" list of strings in
 * place of a data type.
 */
package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.ArrayList

class DimensionItemV1 @JsonCreator constructor(@param:JsonProperty(value = "name") var Name: kotlin.String,
                                                @param:JsonProperty(value = "members") val members: ArrayList<String>) {
}
