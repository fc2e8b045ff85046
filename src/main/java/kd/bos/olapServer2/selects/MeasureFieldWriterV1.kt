/*
 * Appends a measure field's current value as literal text to a caller-supplied StringBuilder.
 * Decimal6f goes through DecimalTools, strings are wrapped in single quotes with their quotes
 * escaped, null becomes the word null, and other values use toString.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.tools.DecimalTools

import org.decimal4j.immutable.Decimal6f

/**
 * sb is appended to and never cleared here, so successive writes pile up in the same buffer.
 */
class MeasureFieldWriterV1(private val field: IMeasureSelectField, val sb: StringBuilder) : ISelectFieldWriter {

    override fun getField(): IMeasureSelectField {
        return field
    }

    override fun write() {
        when (val value = field.current) {
            is Decimal6f -> {
                with(DecimalTools) { value.toString(sb) }
            }
            is String -> {
                sb.append(SINGLEQUOTE)
                sb.append(replaceQuotes(value))
                sb.append(SINGLEQUOTE)
            }
            null -> {
                sb.append("null")
            }
            else -> {
                sb.append(value.toString())
            }
        }

    }

    companion object {
        private const val SINGLEQUOTE = "'"
        private const val DOUBLEQUOTE = "\""
        private const val TRANSFERSINGLEQUOTE = "\\'"
        private const val TRANSFERDOUBLEQUOTE = "\\\""
        /**
         * For example, it's becomes it\'s, and each double quote is given a leading backslash.
         */
        private fun replaceQuotes(str: String): String {
            return str.replace(SINGLEQUOTE, TRANSFERSINGLEQUOTE).replace(DOUBLEQUOTE, TRANSFERDOUBLEQUOTE)
        }

    }
}
