/*
 * Holds the binary operator table and the operator nodes. Each BinaryOperator pairs a symbol, a
 * priority shared by DragonParser and encode, and an apply that delegates to DragonEngine's value
 * rules. Binary and negative nodes evaluate all their children, whereas ConditionalExpr evaluates
 * only the branch it picks. Since parsing keeps no parentheses, encode rebuilds them from
 * priorities alone.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.IExecuteContext

internal enum class BinaryOperator(val symbol: String, val priority: Int) {
    EQ("==", 20) {
        override fun apply(left: Any?, right: Any?): Any = DragonEngine.valueEquals(left, right)
    },
    NE("!=", 20) {
        override fun apply(left: Any?, right: Any?): Any = !DragonEngine.valueEquals(left, right)
    },
    LT("<", 30) {
        // A null comparison, caused by a null operand or by mixed types, gives false, so both 1 <
        // 'a' and 'a' >= 1 are false.
        override fun apply(left: Any?, right: Any?): Any = DragonEngine.compare(left, right)?.let { it < 0 } ?: false
    },
    LE("<=", 30) {
        override fun apply(left: Any?, right: Any?): Any = DragonEngine.compare(left, right)?.let { it <= 0 } ?: false
    },
    GT(">", 30) {
        override fun apply(left: Any?, right: Any?): Any = DragonEngine.compare(left, right)?.let { it > 0 } ?: false
    },
    GE(">=", 30) {
        override fun apply(left: Any?, right: Any?): Any = DragonEngine.compare(left, right)?.let { it >= 0 } ?: false
    },
    ADD("+", 40) {
        override fun apply(left: Any?, right: Any?): Any? = DragonEngine.add(left, right)
    },
    SUB("-", 40) {
        override fun apply(left: Any?, right: Any?): Any? = DragonEngine.sub(left, right)
    },
    MUL("*", 50) {
        override fun apply(left: Any?, right: Any?): Any? = DragonEngine.mul(left, right)
    },
    DIV("/", 50) {
        override fun apply(left: Any?, right: Any?): Any? = DragonEngine.div(left, right)
    };

    abstract fun apply(left: Any?, right: Any?): Any?

    companion object {
        // Linear scan; symbols outside the table, such as ( or ?, give null.
        fun of(symbol: String): BinaryOperator? = values().firstOrNull { it.symbol == symbol }
    }
}

/**
 * 二元运算，左右操作数为 subExprs[0]、subExprs[1]（左结合）
 */
internal class BinaryOpExpr(val operator: BinaryOperator, left: IExpr, right: IExpr, override val charIndexAtFormula: Int) : IOpExpr {
    override val subExprs: Array<IExpr> = arrayOf(left, right)

    override val priority: Int
        get() = operator.priority

    override var returnDataType: Int = 0

    /**
     * Both operands are evaluated, left first, with no short-circuit.
     */
    override fun execute(ctx: IExecuteContext): Any? = operator.apply(subExprs[0].execute(ctx), subExprs[1].execute(ctx))

    override fun encode(): String {
        val left = subExprs[0]
        val right = subExprs[1]
        // A left operand of equal priority stays bare because parsing is left-associative, but an
        // equal-priority right operand is parenthesized, so a - (b - c) doesn't encode as a - b -
        // c.
        val l = if (left.priority < priority) "(${left.encode()})" else left.encode()
        val r = if (right.priority <= priority) "(${right.encode()})" else right.encode()
        return "$l ${operator.symbol} $r"
    }
}

/**
 * 一元负号
 */
internal class NegativeExpr(operand: IExpr, override val charIndexAtFormula: Int) : IOpExpr {
    override val subExprs: Array<IExpr> = arrayOf(operand)

    override val priority: Int
        get() = PRIORITY

    override var returnDataType: Int = 0

    override fun execute(ctx: IExecuteContext): Any? = DragonEngine.negate(subExprs[0].execute(ctx))

    override fun encode(): String {
        val operand = subExprs[0]
        // Lower-priority operands get parentheses, as in -(a + b); a nested negation encodes as
        // --a, which reparses the same way.
        return if (operand.priority < PRIORITY) "-(${operand.encode()})" else "-${operand.encode()}"
    }

    companion object {
        const val PRIORITY = 60
    }
}

/**
 * 条件运算 condition ? whenTrue : whenFalse（右结合）
 */
internal class ConditionalExpr(condition: IExpr, whenTrue: IExpr, whenFalse: IExpr, override val charIndexAtFormula: Int) : IOpExpr {
    override val subExprs: Array<IExpr> = arrayOf(condition, whenTrue, whenFalse)

    override val priority: Int
        get() = PRIORITY

    override var returnDataType: Int = 0

    override fun execute(ctx: IExecuteContext): Any? {
        val condition = subExprs[0].execute(ctx)
        // A Boolean condition is used as is; otherwise null, 0 and "" select whenFalse, and
        // anything else, the string "0" included, selects whenTrue.
        val isTrue = if (condition is Boolean) condition else !DragonEngine.isDefaultValue(condition)
        // Only the chosen branch is evaluated.
        return if (isTrue) subExprs[1].execute(ctx) else subExprs[2].execute(ctx)
    }

    override fun encode(): String {
        val condition = subExprs[0]
        // Only a nested conditional in the condition needs parentheses; the branches never do,
        // because the parser accepts a full conditional there.
        val c = if (condition.priority <= PRIORITY) "(${condition.encode()})" else condition.encode()
        return "$c ? ${subExprs[1].encode()} : ${subExprs[2].encode()}"
    }

    companion object {
        const val PRIORITY = 10
    }
}
