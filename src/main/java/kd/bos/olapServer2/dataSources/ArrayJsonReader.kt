/*
 * Parses a stream of top-level JSON arrays, each holding one scalar per entry of arrayTypes, into
 * value arrays the caller supplies. The caller alternates two calls. next() moves the shared
 * Jackson parser to the first element of the following array. read() walks the elements, hands
 * each token to the TypeConverter chosen for that column, and checks the closing bracket.
 * Converters are stateless shared objects that read the current token from the parser they are
 * given, and clientVersion picks the set, which differs only in how string columns are read.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken

import java.io.Reader
import java.math.BigDecimal

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f

/**
 * Reader for reading Json properties array like `[1, "2022-05-18 12:59:59.987", 3, 4.0]`
 */
class ArrayJsonReader(private val arrayTypes: Array<OlapDataTypes>, reader: Reader,clientVersion:Int = 3) {
    /**
     * Single parser shared by next(), read() and the converters; its position is the state that
     * carries over between calls.
     */
    private val parser: JsonParser = JsonHelper.defaultFactory.createParser(reader)
    /**
     * One converter per column, chosen once; a clientVersion other than 1 or 3 makes construction
     * throw.
     */
    private val converters: Array<TypeConverter> = Array(arrayTypes.size)
    {
         when(clientVersion)
         {
             1 -> TypeConverter.getConverterV1(arrayTypes[it])
             3 -> TypeConverter.getConverter(arrayTypes[it])
             else -> throw RuntimeException()
         }
    }
    /**
     * First element token found by next(); null means no array is pending, so read() returns
     * false.
     */
    private var _currentToken: JsonToken? = null

    companion object {
        /**
         * The Long bounds only appear in the out-of-scope message; the check itself is left to
         * DragonEngine.isInScope.
         */
        val MaxDecimal = BigDecimal(Long.MAX_VALUE)

        val MinDecimal = BigDecimal(Long.MIN_VALUE)

        /**
         * Largest number of fraction digits a BigDecimal may carry; e.g. 1e-20 has scale 20 and is
         * rejected.
         */
        private const val MaxScale = 15

        private fun checkInScope(scope: BigDecimal) {
            if (!DragonEngine.isInScope(scope))
                throw Res.getNotSupportedException(
                    Res.ArrayJsonReaderException_8,
                    MinDecimal,
                    MaxDecimal,
                    scope
                )
            // Scale follows BigDecimal's own representation, so 1E+5 has scale -5 and passes.
            if (scope.scale() > MaxScale)
                throw Res.getNotSupportedException(
                    Res.ArrayJsonReaderException_9,
                    MaxScale,
                    scope
                )
        }
    }

    /**
     * Move to the next json array.
     * @return True if next json array exists.
     */
    operator fun next(): Boolean {
        // Must be called before each read(); it consumes tokens up to the first element of the
        // next array.
        _currentToken = moveToFirstElement()
        return _currentToken != null
    }

    /**
     * Read a line.
     * @param values An array to hold the values in the line.
     * @return whether a line was read.
     */
    fun read(values: Array<Any?>): Boolean {
        // The caller's array must have exactly one slot per column.
        require(values.size == arrayTypes.size)
        var token: JsonToken? = _currentToken ?: return false

        // Trace for columns [int32, decimal] and input [1, 2.5]: 1 is Int32's primary token and
        // becomes 1, 2.5 is a float token and becomes Decimal6f 2.5, then END_ARRAY passes the
        // closing check and true is returned.
        for (i in arrayTypes.indices) {
            // Running out of tokens, or meeting a nested array, an object or an early END_ARRAY,
            // means the array has too few scalar elements.
            if (token == null || !token.isScalarValue)
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_1, arrayTypes.size, i)
            val converter = converters[i]
            // A token is accepted if it is the converter's primary token or one of its extra ones;
            // e.g. for an int32 column 7 converts, while "7" reaches the type error below.
            if (token.id() == converter.tokenId || converter.isSupportToken(token)) {
                try {
                    values[i] = converter.convert(parser)
                } catch (ex: Exception) {
                    throw Res.getRuntimeException(
                        Res.ArrayJsonReaderException_2,
                        ex,
                        i,
                        converter.typeName,
                        ex.message
                    )
                }
            } else if (token == JsonToken.VALUE_NULL) {
                // JSON null is allowed in any column.
                values[i] = null
            } else {
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_3, i, converter.typeName)
            }
            // Advance past the element just converted, so the next iteration or the closing check
            // sees the following token.
            token = parser.nextToken()
        }

        // Extra elements beyond arrayTypes.size end up here, because the next token is a scalar
        // rather than END_ARRAY.
        if (token == null || token != JsonToken.END_ARRAY)
            throw Res.getRuntimeException(Res.ArrayJsonReaderException_4, arrayTypes.size)

        return true
    }

    /**
     * Move the reader to the first element of next array.
     * @return The current token.
     */
    private fun moveToFirstElement(): JsonToken? {
        var arrayStarted = 0 // 0:not started; 1:started.
        var t: JsonToken? = parser.nextToken()
        // Accepts only START_ARRAY followed by a scalar, so input is a sequence of top-level
        // arrays: [1][2] works, but an outer [[1]] or an empty [] throws.
        while (t != null) {
            if (t == JsonToken.START_ARRAY && arrayStarted == 0) {
                arrayStarted = 1
                t = parser.nextToken()
            } else if (t.isScalarValue && arrayStarted == 1) {
                return t
            } else {
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_5)
            }
        }

        // Input that ended before any START_ARRAY means there are no more rows; input that ended
        // after a START_ARRAY is a truncated row and throws below.
        if (arrayStarted == 0) {
            return null // Succeed at end of file.
        }
        throw Res.getRuntimeException(Res.ArrayJsonReaderException_5)
    }

    /**
     * Parser of number:string pair.
     */
    private object NumberStringParser {
        /**
         * Parse an integer:string pair, return <Int,String> pair.
         * [0-9]*:
         * @param str String starting with integer, and the integer and string are divided by a colon.
         * @return Int:String pair.
         */
        fun parse(str: String): IntStringPair {
            require(str.isNotEmpty())
            var colonIndex = -1
            var intValue = 0
            // Digits accumulate until the first colon; e.g. "12:abc" gives 12 and "abc", "7:"
            // gives 7 and an empty string, and ":x" gives 0 because no digits precede the colon.
            for ((i, c) in str.withIndex()) {
                if (c in '0'..'9') {
                    intValue = intValue * 10 + (c - '0') // Overflow yields a negative number.
                } else if (c == ':') {
                    colonIndex = i
                    break
                } else {
                    throw Res.getRuntimeException(Res.ArrayJsonReaderException_6, str)
                }
            }
            // Input such as "123" has only digits and no separator.
            if (colonIndex < 0) {
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_7, str)
            }

            // Rejects a prefix whose accumulated value wrapped to a negative number.
            require(intValue >= 0)
            return if (colonIndex == str.length - 1) {
                IntStringPair(intValue, "") // Empty string.
            } else {
                val strValue = str.substring(colonIndex + 1)
                IntStringPair(intValue, strValue)
            }
        }
    }

    /**
     * Column converter: tokenId is the primary JSON token it expects, isSupportToken lists the
     * further tokens it accepts, and convert turns the parser's current token into a value.
     */
    private abstract class TypeConverter {
        abstract val typeName: String

        abstract val tokenId: Int

        abstract fun isSupportToken(token: JsonToken): Boolean

        abstract fun convert(parser: JsonParser): Any?

        companion object {
            /**
             * Get converter by type.
             */
            fun getConverter(type: OlapDataTypes): TypeConverter {
                return when (type) {
                    OlapDataTypes.decimal -> Decimal
                    OlapDataTypes.int32 -> Int32
                    OlapDataTypes.string -> StringV3
                    OlapDataTypes.`object` -> Object
                    else -> throw NotSupportedException()
                }
            }
            fun getConverterV1(type: OlapDataTypes): TypeConverter {
                return when (type) {
                    OlapDataTypes.decimal -> Decimal
                    OlapDataTypes.int32 -> Int32
                    OlapDataTypes.string -> StringV1
                    OlapDataTypes.`object` -> Object
                    else -> throw NotSupportedException()
                }
            }

            // Used for numbers that do not fit Decimal6f; throws if the parsed value fails
            // checkInScope.
            internal fun convertToBigDecimal(str: String): BigDecimal {
                val bigDecimalValue = BigDecimal(str)
                checkInScope(bigDecimalValue)
                return bigDecimalValue
            }

            // Converters hold no state, so one instance of each is shared by every reader and
            // column.
            private val Decimal = DecimalConverter()
            private val Int32 = Int32Converter()
            private val StringV3 = StringConverterV3()
            private val StringV1 = StringConverterV1()
            private val Object = ObjectConverter()
        }
    }

    private class DecimalConverter : TypeConverter() {
        override val typeName = "decimal"
        /**
         * Accepts floats, integers and strings alike and reads all of them as text, so a
         * non-numeric string fails inside Decimal6f.valueOf and read() wraps that error with the
         * column index.
         */
        override val tokenId = JsonToken.VALUE_NUMBER_FLOAT.id()

        override fun isSupportToken(token: JsonToken): Boolean {
            return token == JsonToken.VALUE_NUMBER_INT ||
                    token == JsonToken.VALUE_STRING
        }

        override fun convert(parser: JsonParser): Any? {
            return Decimal6f.valueOf(parser.getValueAsString(null))
        }
    }

    private class Int32Converter : TypeConverter() {
        override val typeName = "int32"
        override val tokenId = JsonToken.VALUE_NUMBER_INT.id()

        override fun isSupportToken(token: JsonToken): Boolean {
            // Only integer tokens qualify; floats and quoted numbers are type errors.
            return token == JsonToken.VALUE_NUMBER_INT
        }

        override fun convert(parser: JsonParser): Any {
            // Overflow check is done in parser.intValue.
            return parser.intValue
        }
    }

    private class StringConverterV1 : TypeConverter() {
        override val typeName = "string"
        override val tokenId = JsonToken.VALUE_STRING.id()

        override fun isSupportToken(token: JsonToken): Boolean {
            // Version 1 reads strings as plain text and returns them unchanged.
            return token == JsonToken.VALUE_STRING
        }

        override fun convert(parser: JsonParser): Any? {
            return parser.valueAsString
        }
    }
    /**
     * Converter of JsonToken.STRING.
     * Return Int or IntStringPair.
     */
    private class StringConverterV3 : TypeConverter() {
        override val typeName = "string"
        override val tokenId = JsonToken.VALUE_STRING.id()

        override fun isSupportToken(token: JsonToken): Boolean {
            // Version 3 accepts a bare integer, returned as Int, or text of the form digits:text,
            // e.g. "5:abc", which NumberStringParser splits.
            return token == JsonToken.VALUE_NUMBER_INT ||
                    token == JsonToken.VALUE_STRING
        }

        override fun convert(parser: JsonParser): Any {
            val valueToken = parser.currentToken
            return when (valueToken) {
                JsonToken.VALUE_NUMBER_INT -> {
                    // Overflow check is done in parser.intValue.
                    parser.intValue
                }
                JsonToken.VALUE_STRING -> {
                    val str = parser.valueAsString

                    // Only IntStringPair is supported.
                    NumberStringParser.parse(str)
                }
                else -> throw Res.getRuntimeException(Res.UnsupportedDataTypeException, valueToken.asString())
            }
        }
    }

    /**
     * Converter of JsonToken.Object
     */
    private class ObjectConverter : TypeConverter() {
        override val typeName = "object"
        /**
         * The primary token is float, but integers, strings and booleans are accepted too, so such
         * a column can hold mixed types.
         */
        override val tokenId = JsonToken.VALUE_NUMBER_FLOAT.id()

        override fun isSupportToken(token: JsonToken): Boolean {
            return token == JsonToken.VALUE_NUMBER_INT ||
                    token == JsonToken.VALUE_STRING ||
                    token == JsonToken.VALUE_TRUE ||
                    token == JsonToken.VALUE_FALSE
        }

        override fun convert(parser: JsonParser): Any? {
            val valueToken = parser.currentToken
            return when (valueToken) {
                JsonToken.VALUE_NUMBER_INT -> {
                    // Integers are read as Long and narrowed when they fit: 42 becomes Int 42,
                    // while 3000000000 stays Long.
                    val bigValue = parser.longValue
                    if (bigValue in Int.MIN_VALUE..Int.MAX_VALUE)
                        bigValue.toInt()
                    else bigValue
                }
                JsonToken.VALUE_NUMBER_FLOAT -> {
                    // The text of the token is taken so the digits are examined as written.
                    val str = parser.getValueAsString(null)
                    convertToDecimal(str)
                }

                JsonToken.VALUE_STRING -> parser.valueAsString
                JsonToken.VALUE_TRUE,
                JsonToken.VALUE_FALSE -> parser.booleanValue
                else -> throw NotSupportedException()
            }
        }

        // A '.' within the last 7 characters means at most 6 fraction digits, which fit Decimal6f;
        // exponents, longer fractions and overflows fall back to a range-checked BigDecimal.
        private fun convertToDecimal(str: String): Any? {
            try {
                // Scans the last Decimal6f.SCALE + 1 characters from the end; e.g. "1.234567"
                // finds '.' at index 1 and uses Decimal6f, while "1.2345678" stops at index 2
                // without finding it and falls through to BigDecimal.
                for (i in str.length - 1 downTo (str.length - 1 - Decimal6f.SCALE)) {
                    val c = str[i]
                    if (c == 'E' || c == 'e')
                        return convertToBigDecimal(str)

                    if (c == '.')
                        return Decimal6f.valueOf(str)
                }
            } catch (ex: NumberFormatException) {
                // A NumberFormatException from Decimal6f.valueOf falls back to the range-checked
                // BigDecimal path.
                return convertToBigDecimal(str)
            }
            return convertToBigDecimal(str)
        }
    }
}
