/*
 * Marker for the expression items of a computing command. Jackson reads the "type" property to
 * pick one of five implementations, with "multiAgg" and "multiAgg.v1" selecting two versions of
 * multi-dimension aggregation.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = DragonLambdaExpression::class, name = "felExpress"),
    JsonSubTypes.Type(value = JsLambdaExpression::class, name = "express"),
    JsonSubTypes.Type(value = AggExpression::class, name = "aggOprt"),
    JsonSubTypes.Type(value = MultiDimensionAggExpression::class, name = "multiAgg.v1"),
    JsonSubTypes.Type(value = MultiDimensionAggExpressionV0::class, name = "multiAgg")
)
interface IExpressionItem {
}
