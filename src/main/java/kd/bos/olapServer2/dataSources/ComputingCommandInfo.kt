/*
 * Carries a request for a computing unit: a main dimension and measure name, the dimension filters
 * that limit the data, and the expressions to evaluate. Callers build it with addFilter and
 * addExpression, which each return the same instance, and Jackson rebuilds it through the
 * annotated primary constructor.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 描述：Computing计算单元的通信命令
 */
class ComputingCommandInfo @JsonCreator constructor(
    @JsonProperty("mainDimName")
    public var mainDimName: String,
    @JsonProperty("mainMeaName")
    public var mainMeaName: String,
    @JsonProperty("filter")
    public var filter: MutableList<DimensionFilterItem>,
    @JsonProperty("expressionItems")
    public var expressionItems: MutableList<IExpressionItem>) : CommandInfo() {

    constructor() : this(
        "",
        "",
        ArrayList<DimensionFilterItem>(),
        ArrayList<IExpressionItem>()
    )
    constructor(mainDimName: String, mainMeaName: String) : this(
        mainDimName,
        mainMeaName,
        ArrayList<DimensionFilterItem>(),
        ArrayList<IExpressionItem>()
    )

    /**
     * Validation is done by DimensionFilterItem.addFilter, so an empty name, no values or a name
     * already in the list throws before anything is added.
     */
    fun addFilter(filterName: String, vararg filterValue: String) : ComputingCommandInfo {
        DimensionFilterItem.addFilter(filter, filterName, *filterValue)
        return this
    }

    fun addExpression(expression: IExpressionItem) : ComputingCommandInfo {
        expressionItems.add(expression)
        return this
    }

    /**
     * Stays null when the payload lacks this key; the public property then reads as false.
     */
    @JsonProperty("includeDynamicMemberWhenNullFilter")
    private var _includeDynamicMemberWhenNullFilter: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var includeDynamicMemberWhenNullFilter: Boolean
        get() = _includeDynamicMemberWhenNullFilter ?: false
        set(value) { _includeDynamicMemberWhenNullFilter = value  }


}
