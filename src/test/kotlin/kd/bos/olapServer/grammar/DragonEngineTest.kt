/*
 * Exercises the formula engine: expressions are parsed by an engine with TwiceFun registered and
 * executed against MapContext, while the static DragonEngine helpers are called directly. engine()
 * builds a new engine on each call, so registration precedes parse and no state passes between
 * tests. The assertions fix precedence and associativity, how arithmetic keeps or promotes value
 * types, null and undefined as missing values, the long range as scope, and replacing parsed
 * sub-expressions.
 */
package kd.bos.olapServer.grammar

import java.math.BigDecimal

import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IFunctionExpr
import kd.bos.olapServer.grammar.expr.IOpExpr
import kd.bos.olapServer.grammar.expr.IRefExpr
import kd.bos.olapServer.grammar.expr.IVariantExpr
import kd.bos.olapServer2.common.undefined

import org.decimal4j.immutable.Decimal6f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DragonEngineTest {

    /**
     * Accepts exactly one argument when parsed and doubles it with DragonEngine.mul, so the result
     * keeps the argument's numeric type; with A = 5 it returns 10L.
     */
    private class TwiceFun : DragonFunction("twice") {
        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            require(subExprs.size == 1)
        }

        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? =
            DragonEngine.mul(subExprs[0].execute(ctx), 2L)
    }

    private class MapContext(private val values: Map<String, Any?>) : IExecuteContext {
        /**
         * Resolves variant and reference nodes by getName() as a plain map key; any other node
         * gives null.
         */
        override fun getValue(expr: IExpr?): Any? = when (expr) {
            is IVariantExpr -> values[expr.getName()]
            is IRefExpr -> values[expr.getName()]
            else -> null
        }
    }

    private val noValues = MapContext(emptyMap())

    private fun engine() = DragonEngine().apply { register(TwiceFun()) }

    private fun eval(expression: String, ctx: IExecuteContext = noValues) = engine().parse(expression).execute(ctx)

    @Test
    fun registeredFunctionVariantAndReferenceAreResolvedThroughTheContext() {
        val ctx = MapContext(mapOf("A" to 5L, "Account.B" to Decimal6f.valueOf("1.5"), "Account@C,Period@P1" to 4L))
        // twice(A) is 10L and Account.B * 2 is Decimal6f 3.0, so the long plus Decimal6f sum is
        // Decimal6f 13.
        assertEquals(Decimal6f.valueOf(13), eval("twice(A) + Account.B * 2", ctx))
        // The bracketed reference is looked up without its brackets: 4 - 1 = 3L.
        assertEquals(3L, eval("[Account@C,Period@P1] - 1", ctx))

        val expr = engine().parse("twice(A)")
        assertTrue(expr is IFunctionExpr && expr.getName() == "twice")
    }

    @Test
    fun precedenceAssociativityAndUnaryMinus() {
        assertEquals(7L, eval("1 + 2 * 3"))
        assertEquals(9L, eval("(1 + 2) * 3"))
        assertEquals(3L, eval("10 - 4 - 3"))
        assertEquals(4L, eval("-2 * 3 + 10"))
        assertEquals(-3L, eval("-(1 + 2)"))
        // Division is left-associative, (8 / 4) / 4 = 0.5, and dividing longs yields a BigDecimal.
        assertEquals(BigDecimal("0.5"), eval("8 / 4 / 4"))
        assertEquals(2L, eval("1 == 1 ? 2 : 3"))

        val expr = engine().parse("1 - (2 - 3) * -A")
        assertEquals("1 - (2 - 3) * -A", expr.encode())
        assertTrue(DragonEngine.isOpMinus(expr))
        // The root is the binary minus; its right side is the product, whose right side is the
        // negated A.
        assertTrue(DragonEngine.isNegative((((expr as IOpExpr).subExprs[1]) as IOpExpr).subExprs[1]))
    }

    @Test
    fun arithmeticKeepsTheValueTypes() {
        assertEquals(3, DragonEngine.add(1, 2))
        assertEquals(3L, DragonEngine.add(1L, 2))
        // Long overflow is promoted to BigDecimal rather than wrapping around.
        assertEquals(BigDecimal(Long.MAX_VALUE).add(BigDecimal.ONE), DragonEngine.add(Long.MAX_VALUE, 1L))
        assertEquals(Decimal6f.valueOf("2.5"), DragonEngine.add(Decimal6f.valueOf("1.5"), 1L))
        assertEquals(Decimal6f.valueOf("0.75"), DragonEngine.mul(Decimal6f.valueOf("1.5"), Decimal6f.valueOf("0.5")))
        // Mixing BigDecimal and Decimal6f gives a BigDecimal; compareTo ignores scale, so the
        // check does not depend on the result's scale.
        assertEquals(0, BigDecimal("1.25").compareTo(DragonEngine.sub(BigDecimal("2.75"), Decimal6f.valueOf("1.5")) as BigDecimal))
        assertEquals(0, BigDecimal("0.25").compareTo(DragonEngine.div(1L, 4L) as BigDecimal))
        assertEquals("ab", DragonEngine.add("a", "b"))
        assertThrows<ArithmeticException> { DragonEngine.div(1L, Decimal6f.ZERO) }

        assertEquals(BigDecimal(Long.MIN_VALUE).negate(), DragonEngine.negate(Long.MIN_VALUE))
        assertEquals(Decimal6f.valueOf("-1.5"), DragonEngine.negate(Decimal6f.valueOf("1.5")))
        assertEquals(5L, DragonEngine.plus(5L))
    }

    @Test
    fun nullAndUndefinedAreNoValue() {
        // Addition and subtraction treat a missing side as absent and return the other operand
        // (negated for sub), giving null only when both are missing.
        assertEquals(5L, DragonEngine.add(null, 5L))
        assertEquals(5L, DragonEngine.add(5L, undefined))
        assertNull(DragonEngine.add(null, undefined))
        assertEquals(-5L, DragonEngine.sub(null, 5L))
        // Multiplication and division return null when either operand is missing.
        assertNull(DragonEngine.mul(null, 5L))
        assertNull(DragonEngine.div(5L, null))
        assertNull(DragonEngine.negate(undefined))
        assertNull(DragonEngine.plus(undefined))

        assertTrue(DragonEngine.isDefaultValue(undefined))
        assertTrue(DragonEngine.isDefaultValue(Decimal6f.ZERO))
        assertTrue(DragonEngine.isDefaultValue(BigDecimal("0.000")))
        assertTrue(DragonEngine.isDefaultValue(""))
        assertFalse(DragonEngine.isDefaultValue(Decimal6f.valueOf("0.000001")))

        // valueEquals compares numbers across types and scales, and equates null with undefined
        // but not with 0.
        assertTrue(DragonEngine.valueEquals(1L, Decimal6f.ONE))
        assertTrue(DragonEngine.valueEquals(BigDecimal("1.50"), Decimal6f.valueOf("1.5")))
        assertTrue(DragonEngine.valueEquals(null, undefined))
        assertFalse(DragonEngine.valueEquals(null, 0L))
    }

    @Test
    fun scopeIsTheLongRange() {
        // In scope means representable as a long: MIN_VALUE fits, while a fraction above MAX_VALUE
        // and MAX_VALUE + 1 do not.
        assertTrue(DragonEngine.isInScope(BigDecimal(Long.MIN_VALUE)))
        assertTrue(DragonEngine.isInScope(BigDecimal("9223372036854775807.5")).not())
        assertFalse(DragonEngine.isInScope(BigDecimal(Long.MAX_VALUE).toBigInteger().add(java.math.BigInteger.ONE)))
    }

    @Test
    fun vFunctionArgumentIsAStringConstantAndSubExprsCanBeReplaced() {
        val expr = DragonEngine().apply { register(TwiceFun()) }.parse("twice('Account.A') + 1") as IOpExpr
        val call = expr.subExprs[0] as IFunctionExpr
        val arg = call.subExprs[0]
        // TwiceFun's check only counts arguments, so a quoted string constant is accepted.
        assertTrue(DragonEngine.isStringExpr(arg) && DragonEngine.isConstant(arg))
        assertEquals("Account.A", arg.encode().let { it.substring(1, it.length - 1) })

        // Sub-expressions can be replaced after parsing and execution reads the new node: twice(3)
        // + 1 = 7L.
        call.subExprs[0] = engine().parse("3")
        assertEquals(7L, expr.execute(noValues))
        assertTrue(DragonEngine.isNull(engine().parse("null")))
    }
}
