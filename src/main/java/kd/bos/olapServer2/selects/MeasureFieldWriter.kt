/*
 * Writes a measure field's current value as one JSON token through a Jackson JsonGenerator, and
 * picks the token kind from the value's runtime type. Decimal6f values are first turned into text
 * by DecimalTools in a reused StringBuilder and then emitted as a numeric token, so they keep
 * their six-place decimal form.
 */
package kd.bos.olapServer2.selects

import com.fasterxml.jackson.core.JsonGenerator

import java.math.BigDecimal

import kd.bos.olapServer2.tools.DecimalTools
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f

class MeasureFieldWriter(
    private val field: IMeasureSelectField,
    private val jsonGen: JsonGenerator
) : ISelectFieldWriter {
    /**
     * Reused by appendDecimal on every call instead of allocating a new buffer per value.
     */
    private val sb = StringBuilder()

    override fun getField(): IMeasureSelectField {
        return field
    }

    override fun write() {
        when (val value = field.current) {
            is Decimal6f -> {
                jsonGen.writeNumber(appendDecimal(value))
            }
            is String -> {
                jsonGen.writeString(value)
            }
            is Int -> {
                jsonGen.writeNumber(value)
            }

            is BigDecimal -> {
                jsonGen.writeNumber(value)
            }
            is Long -> {
                jsonGen.writeNumber(value)
            }
            is Float -> {
                jsonGen.writeNumber(value)
            }
            is Double -> {
                jsonGen.writeNumber(value)
            }
            is Boolean -> {
                jsonGen.writeBoolean(value)
            }
            null -> {
                jsonGen.writeNull()
            }
            else -> {
                // Any other type, such as Short or Char, fails with a runtime exception that names
                // its class and value.
                throw Res.getRuntimeException(Res.ValuePairException_1, value.javaClass, value)
            }
        }
    }

    private fun appendDecimal(v: Decimal6f): String {
        // Cleared first so that text from the previous value does not remain.
        sb.setLength(0)
        with(DecimalTools) { v.toString(sb) }
        return sb.toString()

    }
}
