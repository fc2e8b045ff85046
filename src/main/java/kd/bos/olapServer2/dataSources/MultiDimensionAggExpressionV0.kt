/*
 * A subclass that adds nothing, so it serializes like its parent.
 */
package kd.bos.olapServer2.dataSources

class MultiDimensionAggExpressionV0 : MultiDimensionAggExpression()
{

}
