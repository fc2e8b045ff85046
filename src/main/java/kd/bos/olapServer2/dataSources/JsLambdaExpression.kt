/*
 * Concrete LambdaExpression whose no-argument constructor starts with empty strings and an empty
 * list.
 */
package kd.bos.olapServer2.dataSources

class JsLambdaExpression(expressLeft: String, expressRight: MutableList<String>, expression: String) :
    LambdaExpression(expressLeft, expressRight, expression)
{
    constructor() : this("", mutableListOf(), "")
}
