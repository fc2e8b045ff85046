/*
 * Parses formulas using a per-instance function registry, and in the companion defines the value
 * arithmetic that BinaryOperator, NegativeExpr and ConditionalExpr delegate to at evaluation time,
 * so a rule changed here changes every formula's result. register fills the map that each parse
 * call hands to a new DragonParser. The message locale is one static value shared by all instances
 * and threads.
 */
package kd.bos.olapServer.grammar

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.util.Locale

import kd.bos.olapServer.grammar.exception.AbstractDragonException
import kd.bos.olapServer.grammar.exception.DragonFunctionException
import kd.bos.olapServer.grammar.expr.BinaryOpExpr
import kd.bos.olapServer.grammar.expr.BinaryOperator
import kd.bos.olapServer.grammar.expr.ConstantExpr
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.NegativeExpr
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f
import org.decimal4j.truncate.CheckedRounding
import org.decimal4j.truncate.OverflowMode

/**
 * Dragon 公式引擎：注册函数、解析公式；伴生对象提供度量值的运算规则。
 *
 * 度量值的类型：Int、Long、Decimal6f、BigDecimal、String、null（undefined 视同 null）。
 * 运算规则：
 * - Int 与 Int 为 Int（超出范围为 Long）；整数之间为 Long（溢出为 BigDecimal）；
 * - 整数与 Decimal6f 之间为 Decimal6f（溢出为 BigDecimal，乘法四舍五入到 6 位小数）；
 * - 含 BigDecimal（或 BigInteger、Float、Double）时为 BigDecimal；
 * - 除法的结果为 BigDecimal（34 位有效数字），除数为 0 时抛出 ArithmeticException("Division by zero")；
 * - null：加减时视为 0（null + null 为 null），乘除时结果为 null；
 * - 加法中有字符串时为字符串拼接，其他运算不支持字符串。
 */
class DragonEngine {
    /**
     * parse hands over this map itself, so later registrations reach later parses.
     */
    private val functions = HashMap<String, DragonFunction>()

    fun register(function: DragonFunction) {
        // putIfAbsent keeps the first function registered under a name; a duplicate throws with
        // position -1, because no formula text is involved.
        if (functions.putIfAbsent(function.name, function) != null)
            throw DragonFunctionException(formatMessage(Res.FuntionManagerException_1, function.name), -1)
    }

    /**
     * 解析公式，语法错误或函数错误时抛出 AbstractDragonException
     */
    fun parse(expression: String): IExpr = DragonParser(expression, functions).parse()

    companion object {
        // Volatile so that a locale set on one thread reaches message formatting on other threads.
        @Volatile
        private var currentLocale: Locale = Locale.getDefault()

        private val MaxLong = BigDecimal.valueOf(Long.MAX_VALUE)
        private val MinLong = BigDecimal.valueOf(Long.MIN_VALUE)

        // In calc and longOp, any code other than ADD or SUB means multiply.
        private const val ADD = 0
        private const val SUB = 1
        private const val MUL = 2

        fun setCurrentLocale(locale: Locale) {
            currentLocale = locale
        }

        internal fun formatMessage(key: String, vararg args: Any?): String = String.format(currentLocale, key, *args)

        fun getDragonEngineExceptionMsg(e: AbstractDragonException): String = e.message ?: e.toString()

        //region 运算
        fun add(a: Any?, b: Any?): Any? {
            // Null handling runs before the string check, so null + "a" gives "a", 5 + null gives
            // 5, and "a" + 1 gives "a1".
            val x = normalize(a)
            val y = normalize(b)
            if (x == null) return y
            if (y == null) return x
            if (x is String || y is String) return x.toString() + y.toString()
            return calc(ADD, x, y)
        }

        fun sub(a: Any?, b: Any?): Any? {
            val x = normalize(a)
            val y = normalize(b)
            // null - 3 gives -3 through negate, and null - null stays null.
            if (x == null) return negate(y)
            if (y == null) return x
            return calc(SUB, x, y)
        }

        fun mul(a: Any?, b: Any?): Any? {
            val x = normalize(a)
            val y = normalize(b)
            if (x == null || y == null) return null
            return calc(MUL, x, y)
        }

        fun div(a: Any?, b: Any?): Any? {
            val x = normalize(a)
            val y = normalize(b)
            if (x == null || y == null) return null
            // Both sides become BigDecimal, so 6 / 2 gives BigDecimal 3 rather than Int, and 1 / 3
            // rounds to 34 significant digits.
            val divisor = toBigDecimal(y)
            // Any zero divisor, 0.00 included, raises this fixed message before divide runs.
            if (divisor.signum() == 0) throw ArithmeticException("Division by zero")
            return toBigDecimal(x).divide(divisor, MathContext.DECIMAL128)
        }

        fun negate(value: Any?): Any? {
            // Minimum values overflow their own type when negated, so they widen: -Int.MIN_VALUE
            // gives the Long 2147483648, and the Long or Decimal6f minimums give BigDecimal.
            // Strings and Booleans throw the unsupported-type exception via toBigDecimal.
            return when (val x = normalize(value)) {
                null -> null
                is Int -> if (x == Int.MIN_VALUE) -x.toLong() else -x
                is Long -> if (x == Long.MIN_VALUE) BigDecimal.valueOf(x).negate() else -x
                is Decimal6f -> if (x == Decimal6f.MIN_VALUE) x.toBigDecimal().negate() else x.negate()
                else -> toBigDecimal(x).negate()
            }
        }

        /**
         * 一元正号：数值不变，undefined 为 null
         */
        fun plus(value: Any?): Any? {
            return when (val x = normalize(value)) {
                null -> null
                is Number -> x
                else -> throw unsupported(x)
            }
        }

        // Every value operation starts here, so undefined and null behave alike.
        private fun normalize(value: Any?): Any? = if (value === undefined) null else value

        private fun isIntegral(value: Any) = value is Int || value is Long || value is Short || value is Byte

        private fun calc(op: Int, x: Any, y: Any): Any {
            // Two Ints can't overflow a Long in any of the three operations, so the result narrows
            // back only when it fits: Int.MAX_VALUE + 1 gives the Long 2147483648.
            if (x is Int && y is Int) {
                val r = longOp(op, x.toLong(), y.toLong())
                return if (r in Int.MIN_VALUE..Int.MAX_VALUE) r.toInt() else r
            }
            try {
                // Short and Byte count as integers here. The exact operations throw on overflow,
                // so Long.MAX_VALUE + 1 ends up as BigDecimal.
                if (isIntegral(x) && isIntegral(y)) {
                    val l = (x as Number).toLong()
                    val r = (y as Number).toLong()
                    return when (op) {
                        ADD -> Math.addExact(l, r)
                        SUB -> Math.subtractExact(l, r)
                        else -> Math.multiplyExact(l, r)
                    }
                }
                // Decimal6f keeps six fraction digits in a long, so converting a very large
                // integer throws IllegalArgumentException. Multiplication rounds half up, so 0.5 *
                // 0.000001 gives 0.000001. Both overflow and range failures fall through to
                // BigDecimal.
                if ((x is Decimal6f || isIntegral(x)) && (y is Decimal6f || isIntegral(y))) {
                    val l = toDecimal6f(x)
                    val r = toDecimal6f(y)
                    return when (op) {
                        ADD -> l.add(r, OverflowMode.CHECKED)
                        SUB -> l.subtract(r, OverflowMode.CHECKED)
                        else -> l.multiply(r, CheckedRounding.HALF_UP)
                    }
                }
            } catch (e: ArithmeticException) {
                // 溢出，改用 BigDecimal
            } catch (e: IllegalArgumentException) {
                // 整数超出 Decimal6f 的范围，改用 BigDecimal
            }
            // Reached by BigInteger, BigDecimal, Float or Double operands and after any overflow;
            // a String or Boolean makes toBigDecimal throw, so sub and mul reject strings.
            val l = toBigDecimal(x)
            val r = toBigDecimal(y)
            return when (op) {
                ADD -> l.add(r)
                SUB -> l.subtract(r)
                else -> l.multiply(r)
            }
        }

        private fun longOp(op: Int, l: Long, r: Long): Long = when (op) {
            ADD -> l + r
            SUB -> l - r
            else -> l * r
        }

        private fun toDecimal6f(value: Any): Decimal6f = value as? Decimal6f ?: Decimal6f.valueOf((value as Number).toLong())

        // Float and Double go through toString, so 0.1 becomes exactly 0.1 rather than its binary
        // expansion.
        private fun toBigDecimal(value: Any): BigDecimal = when (value) {
            is BigDecimal -> value
            is Decimal6f -> value.toBigDecimal()
            is Int, is Long, is Short, is Byte -> BigDecimal.valueOf((value as Number).toLong())
            is BigInteger -> BigDecimal(value)
            is Float, is Double -> BigDecimal(value.toString())
            else -> throw unsupported(value)
        }

        private fun unsupported(value: Any) = Res.getNotSupportedException(Res.UnsupportedDataTypeException, value.javaClass.name)

        /**
         * 比较大小：数值按数值比较，字符串按字典序；有 null 或类型不可比较时为 null
         */
        internal fun compare(a: Any?, b: Any?): Int? {
            // Numbers compare by value across types, so compare(1, 1.5) is negative; a number
            // against a string, or any Boolean, yields null, which the relational operators turn
            // into false.
            val x = normalize(a)
            val y = normalize(b)
            return when {
                x is Number && y is Number -> toBigDecimal(x).compareTo(toBigDecimal(y))
                x is String && y is String -> x.compareTo(y)
                else -> null
            }
        }
        //endregion

        //region 值判断
        /**
         * 值是否相等：数值按数值比较（1 == 1L == 1.00），null 与 undefined 相等
         */
        fun valueEquals(a: Any?, b: Any?): Boolean {
            val x = normalize(a)
            val y = normalize(b)
            if (x == null || y == null) return x == y
            if (x == y) return true
            // equals is sensitive to type and scale (1 vs 1L, 1.0 vs 1.00), so numbers fall back
            // to compareTo; true against 1 stays false.
            return x is Number && y is Number && toBigDecimal(x).compareTo(toBigDecimal(y)) == 0
        }

        /**
         * 是否默认值：null、undefined、数值 0、空字符串
         */
        fun isDefaultValue(value: Any?): Boolean {
            // ConditionalExpr uses this for non-Boolean conditions; a Boolean reaches the else
            // branch and is never a default value, and the string "0" is not empty, so it counts
            // as set.
            return when (val x = normalize(value)) {
                null -> true
                is Decimal6f -> x.isZero
                is Long -> x == 0L
                is Int -> x == 0
                is BigDecimal -> x.signum() == 0
                is BigInteger -> x.signum() == 0
                is Number -> x.toDouble() == 0.0
                is String -> x.isEmpty()
                else -> false
            }
        }

        /**
         * 数值是否在支持的范围 [Long.MIN_VALUE, Long.MAX_VALUE] 内
         */
        fun isInScope(value: BigDecimal): Boolean = value >= MinLong && value <= MaxLong

        // bitLength leaves out the sign, so Long.MIN_VALUE (63 bits) is in scope and 2^63 (64
        // bits) is not.
        fun isInScope(value: BigInteger): Boolean = value.bitLength() < Long.SIZE_BITS
        //endregion

        //region 节点判断
        fun isConstant(expr: IExpr): Boolean = expr is ConstantExpr

        // True only for a literal null in the formula, not for an expression that evaluates to
        // null.
        fun isNull(expr: IExpr): Boolean = expr is ConstantExpr && expr.value == null

        fun isStringExpr(expr: IExpr): Boolean = expr is ConstantExpr && expr.value is String

        /**
         * 是否一元负号
         */
        fun isNegative(expr: IExpr): Boolean = expr is NegativeExpr

        /**
         * 是否二元加法
         */
        fun isOpPlus(expr: IExpr): Boolean = expr is BinaryOpExpr && expr.operator == BinaryOperator.ADD

        /**
         * 是否二元减法
         */
        fun isOpMinus(expr: IExpr): Boolean = expr is BinaryOpExpr && expr.operator == BinaryOperator.SUB
        //endregion
    }
}
