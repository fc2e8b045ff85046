/*
 * Converts cell values to and from a compact storage form and back. Non-negative integers and
 * decimals with at most three fraction digits that fit under DecItemReader.max29 are packed into
 * one Int, with the digit count in bits 29–30. Every other supported value is written as tagged
 * bytes into the EncodeContext, whose first byte's high nibble names the kind. encode dispatches
 * on the runtime type and returns either the packed Int or -1 once bytes or a stream were written.
 * decode(Int) and decode(ByteArray, len) invert those two forms. The instance keeps no state; the
 * companion holds shared tables and reflective access to BigDecimal's internal fields.
 */
package kd.bos.olapServer2.memoryMappedFiles.dynamicData

import java.io.ByteArrayInputStream
import java.lang.reflect.AccessibleObject
import java.math.BigDecimal
import java.math.BigInteger
import java.util.UUID

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f

import sun.misc.Unsafe

class Encoding : IEncoding {
    /**
     * Inverts the packed-Int form: bits 29–31 hold the fraction digit count and the low 29 bits
     * the unscaled value, so 0x2000000F decodes to Decimal6f 1.5 and 15 decodes to Int 15.
     */
    override fun decode(zipInt: Int): Any {
        // The shift is arithmetic, so a negative zipInt gives a negative dotLen and fails the
        // require below; encode never returns such an Int except its -1 marker.
        val dotLen = zipInt shr 29
        val realValue = zipInt and 0x1FFFFFFF
        return if (dotLen == 0) {
            @Suppress("IntegerDivisionInFloatingPointContext")
            realValue
        } else {
            require(dotLen in 1..3) { "zipInt = $zipInt" }
            Decimal6f.valueOfUnscaled(realValue.toLong(), dotLen)
        }
    }

    /**
     * A result of 0 or more is the whole packed value; -1 means the value was written into ctx,
     * either a byte array with ctx.len set or a stream from ctx.createStream. Packed results never
     * set bit 31, which keeps them apart from -1.
     */
    override fun encode(value: Any?, ctx: EncodeContext): Int {
        return when (value) {
            is BigDecimal -> encodeBigDecimal(value, ctx)
            is Int -> encodeInt(value, ctx)
            is Long -> encodeLong(value, ctx)
            is Decimal6f -> encodeDecimal(value, ctx)
            is Boolean -> encodeBool(value, ctx)
            is String -> encodeString(value, ctx)
            is UUID -> encodeUUID(value, ctx)
            is IBoxedOutputStream -> encodeStream(value, ctx)
            is ByteArray -> encodeByteArray(value, ctx)
            else -> throw NotSupportedException("encode in heap error,notSupported")
        }
    }

    /**
     * Switches on the high nibble of the first byte: 0 is a non-negative number, 1 a negative
     * number, 2 a Boolean, 3 a String, 4 a UUID and 7 a flagged byte payload. len must be the real
     * byte count because the String and byte-payload branches read up to it.
     */
    override fun decode(byteArray: ByteArray, len: Int): Any {

        val firstByte = byteArray[0].toInt()
        val zipInt = firstByte shr 4
        return when (zipInt) {
            0 -> {
                decodeDecimal(byteArray, firstByte, false)
            }

            1 -> {
                decodeDecimal(byteArray, firstByte, true)
            }

            2 -> {
                // Any second byte other than 1 decodes as false.
                byteArray[1].toInt() == 1
            }

            3 -> {
                when (firstByte) {
                    0x30 -> "" //48
                    // A one-byte UTF-8 string is always a single ASCII character, so converting
                    // the byte straight to a Char rebuilds it.
                    0x31 -> byteArray[1].toChar().toString() //49
                    // len, not the padded minimum of 3, bounds the text; strings shorter than two
                    // bytes use the 0x30 and 0x31 tags and never reach here.
                    0x32 -> String(byteArray, 1, len - 1, Charsets.UTF_8)
                    else -> {
                        require(firstByte in 0x30..0x32)
                        ""
                    }
                }
            }
            4 -> {
                decodeUUID(byteArray)
            }
            7 -> {
                decodeByteArray(byteArray, len)
            }
            else -> throw NotSupportedException("decode in heap error,notSupported")
        }
    }


    companion object {
        /**
         * Fetches the JDK's Unsafe singleton by reflection so the getters below can read
         * BigDecimal's private fields by offset.
         */
        private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { AccessibleObject.setAccessible(arrayOf<AccessibleObject>(this), true) }.get(null) as Unsafe
        private val intValOffset = unsafe.objectFieldOffset(BigDecimal::class.java.getDeclaredField("intVal"))
        private val intCompactOffset = unsafe.objectFieldOffset(BigDecimal::class.java.getDeclaredField("intCompact"))
        /**
         * The BigInteger form of the unscaled value; the code reads it only when intCompact is
         * INFLATED.
         */
        private val BigDecimal.intVal
            get() = unsafe.getObjectVolatile(this, intValOffset) as? BigInteger
        /**
         * The unscaled value as a Long; the code treats INFLATED as meaning the value is held in
         * intVal instead.
         */
        private val BigDecimal.intCompact get() = unsafe.getLongVolatile(this, intCompactOffset)

        /**
         * Entry i holds 10^(i+1), so dividing by powerDecimals[k - 1] removes k trailing decimal
         * digits.
         */
        private val powerDecimals = arrayOf(10L, 100L, 1000L, 10000L, 100000L,
                1000000L, 10000000L, 100000000L, 1000000000L, 10000000000L,
                100000000000L, 1000000000000L, 10000000000000L, 100000000000000L, 1000000000000000L)

        /**
         * Entry n is n shifted left by 29, the fraction digit count as decode(Int) reads it back.
         */
        private val decimalDotMarks = arrayOf(0x00000000, 0x20000000, 0x40000000, 0x60000000)

        private val LongMaxValue = BigDecimal(Long.MAX_VALUE)
        private val LongMinValue = BigDecimal(Long.MIN_VALUE)

        private const val MaxDecimalScale = 15

        private const val INFLATED = Long.MIN_VALUE

        /**
         * Three routes: compact values with scale 0..15 go straight to simpleEncodeBigDecimal;
         * other values within the Long range are normalised and retried; values outside that range
         * throw.
         */
        private fun encodeBigDecimal(value: BigDecimal, ctx: EncodeContext): Int {
            var scale = value.scale()
            var intCompact = value.intCompact
            if (scale in 0..MaxDecimalScale && intCompact != INFLATED) {
                return simpleEncodeBigDecimal(intCompact, scale, ctx)
            }
            if (value <= LongMaxValue && value >= LongMinValue) {
                // Scales above 15 are rounded half-up to 15 digits, so 0.1234567890123456789 is
                // stored as 0.123456789012346.
                var newValue: BigDecimal = if (scale > MaxDecimalScale) {
                    value.setScale(MaxDecimalScale, BigDecimal.ROUND_HALF_UP)
                } else {
                    value
                }
                newValue = newValue.stripTrailingZeros()
                scale = newValue.scale()
                // stripTrailingZeros can leave a negative scale, for example 1200 becomes 1.2E+3
                // with scale -2; reparsing the plain string "1200" gives scale 0, which the
                // one-byte mark can hold.
                if (scale < 0) {
                    // add scale
                    newValue = BigDecimal(newValue.toPlainString())
                    scale = newValue.scale()
                }
                intCompact = newValue.intCompact
                if (intCompact != INFLATED) {
                    require(scale in 0..MaxDecimalScale)
                    return simpleEncodeBigDecimal(intCompact, scale, ctx)
                }
                // Reached when the unscaled value still does not fit a Long after normalising,
                // e.g. 1E+18 at scale 15, whose unscaled value is 10^33. The magnitude goes out as
                // a 7-bit encoded BigInteger behind a byte holding the sign and scale.
                val byteArray = ctx.getByteArray()
                val intVal = newValue.intVal!!
                var firstMask = 0
                var uValue = intVal;
                if (uValue >= BigInteger.ZERO) {
                    firstMask = 0x00
                } else {
                    firstMask = 0x10
                    uValue = uValue.negate()
                }
                require(scale >= 0)
                byteArray[0] = (firstMask or scale).toByte()//0~F
                val len = 1 + BytesTransform.write7BitEncodedBigInteger(
                    uValue, byteArray, 1
                )
                // Byte forms are never reported shorter than 3 bytes.
                ctx.len = if (len < 3) 3 else len
            } else {
                throw Res.getNotSupportedException(Res.ArrayJsonReaderException_8, LongMinValue, LongMaxValue, value)
            }
            return -1
        }

        /**
         * Packs into an Int when the value is non-negative, has at most 3 fraction digits and fits
         * max29. Otherwise it trims the scale to RealScale.getLen and tries again, e.g. 1200000 at
         * scale 6 with a real scale of 2 divides by powerDecimals[3] = 10^4 to 120 and returns 120
         * or 0x40000000.
         */
        private fun simpleEncodeBigDecimal(intCompact: Long, scale: Int, ctx: EncodeContext): Int {
            var uValue = intCompact
            if (scale <= 3 && uValue in 0..DecItemReader.max29) {
                return uValue.toInt() or decimalDotMarks[scale]
            }
            val realScale = RealScale.getLen(uValue, scale)
            if (realScale != scale) {
                uValue /= powerDecimals[scale - realScale - 1]
                if (realScale <= 3 && uValue in 0..DecItemReader.max29) {
                    return uValue.toInt() or decimalDotMarks[realScale]
                }
            }
            // Byte form: the first byte holds 0x10 for negative or'ed with the scale (0..15),
            // followed by the 7-bit encoded magnitude.
            val byteArray = ctx.getByteArray()
            var firstMask = 0
            if (uValue >= 0) {
                firstMask = 0x00
            } else {
                firstMask = 0x10
                uValue = -uValue
            }
            byteArray[0] = (firstMask or realScale).toByte()
            val len = 1 + BytesTransform.write7BitEncodedLong(
                uValue, byteArray, 1
            )
            ctx.len = if (len < 3) 3 else len
            return -1
        }

        /**
         * The first byte tells an empty string (0x30), a one-byte string (0x31) and longer ones
         * (0x32) apart, followed by the UTF-8 bytes.
         */
        private fun encodeString(value: String, ctx: EncodeContext): Int {
            val byteArray = value.toByteArray()
            val len = 1 + byteArray.size
            val newByteArray = ctx.getByteArray(len)
            System.arraycopy(
                byteArray, 0, newByteArray, 1, byteArray.size
            )
            when (byteArray.size) {
                0 -> newByteArray[0] = 0x30.toByte()
                1 -> newByteArray[0] = 0x31.toByte()
                else -> newByteArray[0] = 0x32.toByte()
            }
            ctx.len = if (len < 3) 3 else len
            return -1
        }

        /**
         * Writes 0x20 then 1 for true or another byte for false, always reporting 3 bytes.
         */
        private fun encodeBool(value: Boolean, ctx: EncodeContext): Int {
            val byteArray = ctx.getByteArray()
            byteArray[0] = 0x20
            if (value) {
                byteArray[1] = 1
            } else {
                byteArray[1] = '\n'.code.toByte()
            }
            ctx.len = 3
            return -1
        }

        /**
         * Decimal6f holds six fraction digits; dividing by 10^(6 - dotLen) drops the digits
         * RealScale.getLenAs6Scale reports as unused. For 1.5 (unscaled 1500000) with dotLen 1,
         * that gives 15, packed as 15 or 0x20000000.
         */
        private fun encodeDecimal(value: Decimal6f, ctx: EncodeContext): Int {
            var uValue = value.unscaledValue()
            val dotLen = RealScale.getLenAs6Scale(uValue)
            @Suppress("IntegerDivisionInFloatingPointContext")
            if (uValue >= 0 && dotLen <= 3) {
                val result = uValue / powerDecimals[5 - dotLen]
                if (result in 0..DecItemReader.max29) {
                    return result.toInt() or decimalDotMarks[dotLen]
                }
            }
            val byteArray = ctx.getByteArray()
            var firstMask = 0
            require(dotLen in 0..6)
            if (uValue >= 0) {
                firstMask = 0x00
            } else {
                firstMask = 0x10
                // Long.MIN_VALUE has no positive negation, so it is written as a negative mark
                // with magnitude 0, which decodeDecimal turns back into Long.MIN_VALUE.
                uValue = if (uValue == Long.MIN_VALUE) 0L else -uValue
            }
            byteArray[0] = (firstMask or dotLen).toByte()
            @Suppress("IntegerDivisionInFloatingPointContext")
            val result = if (dotLen == 6) {
                uValue
            } else {
                uValue / powerDecimals[5 - dotLen]
            }
            val len = 1 + BytesTransform.write7BitEncodedLong(result, byteArray, 1)
            ctx.len = if (len < 3) 3 else len
            return -1
        }

        private fun encodeUUID(value: UUID, ctx: EncodeContext): Int {
            val byteArray = ctx.getByteArray()
            byteArray[0] = 0x40
            Bits.putLongB(value.mostSignificantBits, byteArray, 1)
            Bits.putLongB(value.leastSignificantBits, byteArray, 9)
            ctx.len = 17
            return -1
        }

        /**
         * Flag 1 in bytes 1–2 makes decodeByteArray return a plain copy of the bytes that follow.
         */
        private fun encodeByteArray(value: ByteArray, ctx: EncodeContext): Int {
            val stream = ctx.createStream(value.size + 3)
            // 首字节 0x70 为标记，后两字节为数据类型
            stream.write(byteArrayOf(0x70, 0x00, 0x01))
            stream.write(value)
            stream.flush()
            return -1
        }

        /**
         * Writes the stream's dataTypeFlag big-endian in bytes 1–2, then lets the value write its
         * own content; decodeByteArray accepts flags 1 and 2 only.
         */
        private fun encodeStream(value: IBoxedOutputStream, ctx: EncodeContext): Int {
            val stream = ctx.createStream(value.minCapacity + 3)
            // 首字节 0x70 为标记，后两字节为数据类型
            val v = value.dataTypeFlag.toInt()
            stream.write(byteArrayOf(0x70, (v ushr 8 and 0XFF).toByte(), (v and 0XFF).toByte()))
            value.write(stream)

            stream.flush()
            return -1
        }

        /**
         * Values from 0 to max29 are returned as the packed Int itself; others use the signed byte
         * form with scale 0.
         */
        private fun encodeLong(value: Long, ctx: EncodeContext): Int {
            if (value in 0..DecItemReader.max29) {
                return value.toInt()
            }
            val byteArray = ctx.getByteArray()
            byteArray[0] = (if (value >= 0) 0x00 else 0x10).toByte()
            val realValue = if (value < 0) {
                if (value == Long.MIN_VALUE) 0L else -value
            } else {
                value
            }
            val len = 1 + BytesTransform.write7BitEncodedLong(realValue, byteArray, 1)
            ctx.len = if (len < 3) 3 else len
            return -1
        }

        /**
         * Negating after widening to Long keeps Int.MIN_VALUE from overflowing.
         */
        private fun encodeInt(value: Int, ctx: EncodeContext): Int {
            if (value in 0..DecItemReader.max29) {
                return value
            }
            val byteArray = ctx.getByteArray()
            byteArray[0] = (if (value >= 0) 0x00 else 0x10).toByte()
            @Suppress("IntegerDivisionInFloatingPointContext")
            val realValue = if (value < 0) {
                -value.toLong()
            } else {
                value.toLong()
            }
            val len = 1 + BytesTransform.write7BitEncodedLong(realValue, byteArray, 1)
            ctx.len = if (len < 3) 3 else len
            return -1
        }

        /**
         * Reads the 7-bit magnitude at offset 1 and applies the sign from the tag. With scale 0
         * the result is narrowed to Int when it fits, so Long -5 decodes as Int -5. Scales 1..6
         * prefer Decimal6f and larger ones give BigDecimal.
         */
        private fun decodeDecimal(byteArray: ByteArray, firstMark: Int, sign: Boolean): Any {
            var uValue = BytesTransform.Read7BitEncodedLong(byteArray, 1)
            if (uValue >= 0) {
                @Suppress("IntegerDivisionInFloatingPointContext")
                if (sign) {
                    uValue = if (uValue == 0L) Long.MIN_VALUE else -uValue
                }
                val dotLen = firstMark and 0x0F
                return if (dotLen == 0) {
                    if (uValue in Int.MIN_VALUE..Int.MAX_VALUE) {
                        uValue.toInt()
                    } else {
                        uValue
                    }
                } else if (dotLen <= 6) {
                    tryConvertToDecimal(uValue, dotLen) ?: BigDecimal.valueOf(uValue, dotLen)
                } else {
                    BigDecimal.valueOf(uValue, dotLen)
                }
            }
            // A negative first read is treated as two parts: its low 63 bits, joined with a second
            // value read at offset 10 and shifted left by 63, form the BigInteger magnitude.
            var firstUnScaleVal = BigInteger.valueOf(uValue and INFLATED.inv())
            val nextUnScaleVal = BigInteger.valueOf(BytesTransform.Read7BitEncodedLong(byteArray, 10))
                .shiftLeft(63)
            firstUnScaleVal = firstUnScaleVal.or(nextUnScaleVal)
            if (sign) {
                firstUnScaleVal = firstUnScaleVal.negate()
            }
            val dotLen = firstMark and 0x0F
            return BigDecimal(firstUnScaleVal, dotLen)
        }

        /**
         * Each bound keeps uValue times 10^(6 - dotLen) within the Long range, so the value can be
         * rescaled to Decimal6f's six places. For example, dotLen 1 allows up to 92233720368547,
         * and ×10^5 that is just under Long.MAX_VALUE. A null result sends the caller to
         * BigDecimal.
         */
        private fun tryConvertToDecimal(uValue: Long, dotLen: Int): Decimal6f? {
            val flag = when (dotLen) {
                1 -> uValue in -92233720368547L..92233720368547L
                2 -> uValue in -922337203685477L..922337203685477L
                3 -> uValue in -9223372036854775L..9223372036854775L
                4 -> uValue in -92233720368547758L..92233720368547758L
                5 -> uValue in -922337203685477580L..922337203685477580L
                6 -> uValue in Long.MIN_VALUE..Long.MAX_VALUE
                else -> true
            }
            return if (flag) {
                Decimal6f.valueOfUnscaled(uValue, dotLen)
            } else {
                null
            }
        }

        /**
         * Bytes 1–8 and 9–16 hold the most and least significant halves big-endian, as encodeUUID
         * wrote them.
         */
        private fun decodeUUID(bytes: ByteArray): UUID {
            val mostSigBits = Bits.getLongB(bytes, 1)
            val leastSigBits = Bits.getLongB(bytes, 9)
            return UUID(mostSigBits, leastSigBits)
        }

        /**
         * Bytes 1–2 hold the payload flag. Flag 1 returns the raw bytes and flag 2 reads the bytes
         * after the header into an IntArray; bytesSize must be the real length of the written
         * data.
         */
        private fun decodeByteArray(byteArray: ByteArray, bytesSize: Int): Any {
            val dataTypeFlags: Int = (byteArray[1].toInt() shl 8) + byteArray[2].toInt()
            when (dataTypeFlags) {
                1 -> return byteArray.copyOfRange(3, bytesSize)
                2 ->
                    return IntArrayInputStream(ByteArrayInputStream(byteArray, 3, bytesSize - 3)).toIntArray()
                else -> throw NotSupportedException("decode in heap error,not supported flag:$dataTypeFlags")
            }
        }

    }
}
