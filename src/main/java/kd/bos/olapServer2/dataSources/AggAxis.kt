/*
 * Binds an aggregation axis to JSON: a main dimension name, expression items and fixed member
 * names, with add methods that can be chained.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class AggAxis {
    @JsonProperty("mainDimName")
    var mainDimensionName: String? = null

    @Suppress("PropertyName")
    @JsonProperty("expressionItems")
    private var _expressionItems: MutableList<AggExpression>? = null

    @Suppress("PrivatePropertyName")
    @JsonProperty("fixedMembers")
    private var _fixedMembers: MutableList<String>? = null

    /**
     * Creates and keeps an empty list when the backing field is null, so adding never fails on
     * null; JSON reads and writes only the backing field.
     */
    @get:JsonIgnore
    val expressionItems
        get() = _expressionItems ?: mutableListOf<AggExpression>().also { _expressionItems = it }

    fun addExpressionItem(expressionItem: AggExpression): AggAxis {
        expressionItems += expressionItem
        return this
    }

    @get:JsonIgnore
    val fixedMembers
        get() = _fixedMembers ?: mutableListOf<String>().also { _fixedMembers = it }

    fun addFixedMember(member: String): AggAxis {
        fixedMembers.add(member)
        return this
    }
}
