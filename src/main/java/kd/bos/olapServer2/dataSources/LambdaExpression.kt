/*
 * Holds a lambda-style expression as a left member, a list of right members and the expression
 * text, read from and written to the JSON fields leftMember, rightMembers and expression.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Jackson builds instances through this constructor from the three named JSON fields, and the
 * getters are written back under the same names.
 */
abstract class LambdaExpression @JsonCreator constructor(
    @JsonProperty("leftMember") expressLeft: String,
    @JsonProperty("rightMembers") expressRight: MutableList<String>,
    @JsonProperty("expression") expression: String
) : IExpressionItem
{
    @get:JsonProperty("leftMember")
    @JsonIgnore
    var expressLeft: String=expressLeft

    @get:JsonProperty("rightMembers")
    @JsonIgnore
    var expressRight: MutableList<String> =expressRight

    @get:JsonProperty("expression")
    @JsonIgnore
    var expression: String=expression
}
