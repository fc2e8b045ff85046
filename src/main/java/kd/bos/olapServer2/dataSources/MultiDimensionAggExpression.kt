/*
 * An aggregation expression over a list of axes, serialized as axes and built up through chained
 * addAxis calls.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

open class MultiDimensionAggExpression : IExpressionItem
{
    @JsonProperty("axes")
    private var _axes:MutableList<AggAxis> = mutableListOf()

    @get:JsonIgnore
    public val axes:MutableList<AggAxis>
        get() = _axes;

    // Appends the axis and returns this for chaining.
    public fun addAxis(axis:AggAxis):MultiDimensionAggExpression
    {
        axes.add(axis);
        return this;
    }
}
