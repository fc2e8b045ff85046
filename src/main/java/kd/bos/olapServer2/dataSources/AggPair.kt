/*
 * Pairs a member name with its operator symbol on an AggExpression's right side.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class AggPair @JsonCreator constructor(
    @JsonProperty("name")
    var name: String,
    @JsonProperty("aggOprt")
    var aggOprt: String
)
