/*
 * A lambda expression read from JSON under the type name "felExpress".
 */
package kd.bos.olapServer2.dataSources

class DragonLambdaExpression(
    expressLeft: String,
    expressRight: MutableList<String>,
    expression: String,
) : LambdaExpression(expressLeft, expressRight, expression) {
    constructor() : this("", ArrayList<String>(), "")
}
