package kd.bos.olapServer2.dataSources

class DragonLambdaExpression(
    expressLeft: String,
    expressRight: List<String>,
    expression: String,
) : LambdaExpression(expressLeft, expressRight, expression) {
    constructor() : this("", ArrayList<String>(), "")
}
