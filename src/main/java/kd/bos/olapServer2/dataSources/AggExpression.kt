/*
 * Models one aggregation formula: a left-hand target name and an ordered list of AggPair operands,
 * each tagged with an operator symbol. The add, subtract, multiply and divide builders each append
 * one pair and return the same expression for chaining.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class AggExpression @JsonCreator constructor(
    @JsonProperty("expressLeft") var expressLeft: String,
    @JsonProperty("expressRight") var expressRight: MutableList<AggPair>
) : IExpressionItem {
    @Suppress("unused")
    constructor() : this("", mutableListOf())
    @Suppress("unused")
    constructor(expressLeft: String) : this(expressLeft, mutableListOf())

    @Suppress("unused")
    fun add(member: String): AggExpression {
        expressRight += AggPair(member, "+")
        return this
    }

    @Suppress("unused")
    fun subtract(member: String): AggExpression {
        expressRight += AggPair(member, "-")
        return this
    }

    @Suppress("unused")
    fun multiply(member: String): AggExpression {
        expressRight += AggPair(member, "*")
        return this
    }

    @Suppress("unused")
    fun divide(member: String): AggExpression {
        expressRight += AggPair(member, "/")
        return this
    }

    override fun toString(): String {
        // For example, left "A" with pairs (B,+) and (C,-) prints "A = + B - C".
        return "$expressLeft = ${expressRight.joinToString(" ") { "${it.aggOprt} ${it.name}" }}"
    }

    @Suppress("unused")
    fun canChangeToMultiAgg(): Boolean {
        // Returns true only when every operator is a single '+' or '-'; an empty right side also
        // returns true.
        return expressRight.all { it.aggOprt.length == 1 && (it.aggOprt[0] == '+' || it.aggOprt[0] == '-') }
    }
}
