/*
 * Holds the helper functions that scripts reach through the builtin key, working across the
 * numeric types a script value can carry. tryToDecimal turns a value into a BigDecimal, counting
 * null, undefined and blank text as zero. abs and round handle each numeric type and return any
 * other value unchanged. div delegates to DragonEngine and returns a fallback value when the
 * divisor is a default value.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f

object ScriptBuiltin {

    const val builtin: String = "__builtin__"
    fun decimal(value: Any?): Any {
        // Null never reaches the throw, because tryToDecimal maps it to zero, so the error only
        // reports a non-null value of an unsupported type.
        return tryToDecimal(value) ?: throw Res.getRuntimeException(Res.ScriptBuiltinException_1, value!!::class.java, value)
    }

    fun tryToDecimal(value: Any?): BigDecimal? {
        // Float and Double go through toString, so 0.1 becomes 0.1 rather than its long binary
        // expansion; Int is widened to Long first.
        return when (value) {
            null,
            undefined -> BigDecimal.ZERO

            is BigDecimal -> value
            is Decimal6f -> value.toBigDecimal()
            is Int -> value.toLong().toBigDecimal()
            is Long -> value.toBigDecimal()
            is Float -> BigDecimal(value.toString())
            is Double -> BigDecimal(value.toString())
            is String -> toBigDecimal(value)
            is BigInteger -> BigDecimal(value)
            else -> return null
        }
    }

    fun abs(value: Any?): Any? {
        return when (value) {
            is BigDecimal -> value.abs()
            is Decimal6f -> value.abs()

            is Int -> Math.abs(value)
            is Long -> Math.abs(value)
            is Float -> Math.abs(value)
            is Double -> Math.abs(value)

            is BigInteger -> value.abs()

            else -> value
        }
    }

    fun isEmpty(value: Any?): Boolean {
        // Constants match by equals, so 0 catches only a boxed Int and 0L only a Long; BigDecimal
        // uses compareTo, so 0.00 also counts as empty.
        return when (value) {
            null,
            0,
            0L,
            undefined,
            0f,
            0.0 -> true

            is Decimal6f -> value.isZero

            is String -> value.isEmpty()

            is BigDecimal -> BigDecimal.ZERO.compareTo(value) == 0
            is BigInteger -> BigInteger.ZERO.compareTo(value) == 0

            else -> false
        }
    }

    fun round(value: Any?, digits: Int): Any? {
        // HALF_UP rounding: 2.345 with digits 2 gives 2.35, and integers gain scale, so 5 becomes
        // 5.00.
        return when (value) {
            is BigDecimal -> value.setScale(digits, RoundingMode.HALF_UP)
            is Decimal6f -> value.round(digits, RoundingMode.HALF_UP)

            is Int -> value.toBigDecimal().setScale(digits, RoundingMode.HALF_UP)
            is Long -> value.toBigDecimal().setScale(digits, RoundingMode.HALF_UP)
            is Float -> value.toBigDecimal().setScale(digits, RoundingMode.HALF_UP)
            is Double -> value.toBigDecimal().setScale(digits, RoundingMode.HALF_UP)

            is BigInteger -> BigDecimal(value).setScale(digits, RoundingMode.HALF_UP)

            else -> value
        }
    }

    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?): Any? {
        return if (DragonEngine.isDefaultValue(right)) valueOnRightIsZero else DragonEngine.div(left, right)
    }
    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?, digits: Int): Any? {
        // Only the quotient is rounded; the fallback is returned as given.
        return if (DragonEngine.isDefaultValue(right)) valueOnRightIsZero else round(DragonEngine.div(left, right), digits)
    }

    private fun toBigDecimal(text: String): BigDecimal {
        return if (text.isBlank()) {
            BigDecimal.ZERO
        } else {
            // Non-numeric text makes the BigDecimal constructor throw NumberFormatException.
            BigDecimal(text)
        }
    }
}
