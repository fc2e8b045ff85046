/*
 * Packs values into one 64-bit zipLong: small numbers sit inside it outright, and other data goes
 * either into its low 48 bits or into the EncodeContext byte buffer, with the length recorded in
 * ctx.len. The encode method picks an encoder by runtime type. Each encoder sets the type nibble
 * (bits 60-63), the scale or second data type (bits 56-59) and the length byte (bits 48-55). The
 * three decode overloads reverse this. Use decode(zipLong) when bit 63 is set, decode(zipLong,
 * len) for inline payloads, and decode(zipLong, byteArray, len) when the bytes sit in a separate
 * array.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.ByteArrayInputStream
import java.lang.reflect.AccessibleObject
import java.math.BigDecimal
import java.math.BigInteger
import java.util.UUID

import kd.bos.olapServer2.common.getBit
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer2.tools.Res

import kotlin.text.Charsets

import org.decimal4j.immutable.Decimal6f

import sun.misc.Unsafe

/**
 * zipLong 布局:
 * [63]: 1=直接存储在zipLong中的数值, 此时 [62] 为符号(0=正数,1=负数), [60-61] 为scale, 低60位为值
 * [60-63]: 数据类型 0=正数,1=负数,2=boolean,3=UTF8字符串,4=UUID,7=自定义数据(byte[]、流)
 * [56-59]: 数值时为scale, 其他类型时为secondDataType
 * [48-55]: 数据长度, 超过252时为255
 * [0-47]: 长度不超过6字节的数据
 */
class Encoding : IEncoding {
    /**
     * Decodes the form with bit 63 set. For example, 1.25 is encoded as 0xA00000000000007D: bit 62
     * is clear so the value is positive, bits 60-61 give scale 2 and the low 60 bits give 125,
     * which decodes to BigDecimal 1.25.
     */
    override fun decode(zipLong: Long): Any {
        val sign = !zipLong.getBit(62)
        val scale = (zipLong ushr 60 and 0x0000000000000003L).toInt()
        val pValue = zipLong and 0x0fffffffffffffffL
        // A negative sign with a zero magnitude stands for Long.MIN_VALUE, whose magnitude cannot
        // be held as a positive long.
        val uValue = if (sign) pValue else if (pValue == 0L) Long.MIN_VALUE else -pValue
        return if (scale == 0) {
            tryToInt(uValue)
        } else
            BigDecimal.valueOf(uValue, scale)
    }

    /**
     * Only for payloads of at most six bytes packed into the zipLong. A zipLong with bit 63 set
     * makes getDataType negative and so falls to the throwing branch.
     */
    override fun decode(zipLong: Long, len: Int): Any =
        when (getDataType(zipLong)) {
            0 -> decodeNumber(zipLong and 0x0000ffffffffffffL, getSecondDataType(zipLong), true)
            1 -> decodeNumber(zipLong and 0x0000ffffffffffffL, getSecondDataType(zipLong), false)
            // Only the exact encodeBool(true) constant counts as true, so every other type-2 value
            // decodes as false.
            2 -> zipLong == 0x2000000000000000L
            // Rebuilds the bytes low byte first, the reverse of encodeString's packing.
            3 -> ByteArray(len).let {
                for (i in 0..len - 1)
                    it[i] = ((zipLong ushr (8 * i)) and 0x00000000000000ff).toByte()
                String(it, 0, len, Charsets.UTF_8)
            }
            // With len zero the array stays empty, so an empty byte array round-trips with second
            // data type 1.
            7 -> ByteArray(len).let {
                if (len != 0)
                    Bits.putLongLL(zipLong, it, 0, len);
                (decodeByteArray(it, len, getSecondDataType(zipLong)))
            }
            else -> throw NotSupportedException("Could not decode the zipLong: " + zipLong)
        }

    /**
     * Reads the payload that encode placed in the context buffer, using the same type nibble and
     * second data type.
     */
    override fun decode(zipLong: Long, byteArray: ByteArray, len: Int): Any {
        return when (getDataType(zipLong)) {
            // An eight-byte length marks the plain long written by encodeSimpleNumber or
            // encodeLong. Any other length is the zip BigInteger form written by encodeBigDecimal.
            0 -> if (len == 8)
                decodeNumber(Bits.getLongL(byteArray, 0), getSecondDataType(zipLong), true)
            else
                decodeNumber(BytesTransform.readZipBigInteger(byteArray, 0, len), getSecondDataType(zipLong), true)
            1 -> if (len == 8)
                decodeNumber(Bits.getLongL(byteArray, 0), getSecondDataType(zipLong), false)
            else
                decodeNumber(BytesTransform.readZipBigInteger(byteArray, 0, len), getSecondDataType(zipLong), false)
            3 -> String(byteArray, 0, len, Charsets.UTF_8)
            4 -> decodeUUID(byteArray)
            7 -> decodeByteArray(byteArray, len, getSecondDataType(zipLong))
            else -> throw NotSupportedException("decode in heap error, zipLong = $zipLong")
        }
    }

    /**
     * Returns the zipLong. Any out-of-line payload is left in the context buffer with ctx.len set,
     * and callers need both.
     */
    override fun encode(value: Any, ctx: EncodeContext): Long {
        if (value is BigDecimal)
            return encodeBigDecimal(value, ctx)
        if (value is Int)
            return encodeInt(value)
        if (value is Long)
            return encodeLong(value, ctx)
        if (value is Decimal6f)
            return encodeDecimal(value, ctx)
        if (value is Boolean)
            return encodeBool(value, ctx)
        if (value is String)
            return encodeString(value, ctx)
        if (value is UUID)
            return encodeUUID(value, ctx)
        if (value is IBoxedOutputStream)
            return encodeStream(value, ctx)
        if (value is ByteArray)
            return encodeByteArray(value, ctx)
        throw NotSupportedException("encode in heap error,notSupported")
    }

    companion object {
        /**
         * Reads the Unsafe singleton by reflection so the private BigDecimal fields below can be
         * read.
         */
        private val unsafe: Unsafe = run {
            val unsafeField = Unsafe::class.java.getDeclaredField("theUnsafe")
            AccessibleObject.setAccessible(arrayOf(unsafeField), true)
            unsafeField[null] as Unsafe
        }

        /**
         * Field offsets used by getIntVal and getIntCompact to read the unscaled value without
         * calling BigDecimal methods.
         */
        private val intValOffset = unsafe.objectFieldOffset(BigDecimal::class.java.getDeclaredField("intVal"))
        private val intCompactOffset = unsafe.objectFieldOffset(BigDecimal::class.java.getDeclaredField("intCompact"))

        /**
         * powerDecimals[k] is 10^(k+1), so dividing by 10^n uses index n-1.
         */
        private val powerDecimals :LongArray= longArrayOf(10, 100, 1000, 10000, 100000,
            1000000, 10000000, 100000000, 1000000000, 10000000000L,
            100000000000L, 1000000000000L, 10000000000000L, 100000000000000L,
            1000000000000000L);

        /**
         * Indexed by scale 0 to 3. Each entry sets bit 63 and puts the scale in bits 60-61 for a
         * positive value.
         */
        private val decimalDotMarks: LongArray = longArrayOf(
            0L.setTrue(63),
            0x1000000000000000L.setTrue(63),
            0x2000000000000000L.setTrue(63),
            0x3000000000000000L.setTrue(63)
        )

        /**
         * Same as decimalDotMarks, but bit 62 is also set to mark a negative value.
         */
        private val negativeDecimalDotMarks: LongArray = longArrayOf(
            0x4000000000000000L.setTrue(63),
            0x5000000000000000L.setTrue(63),
            0x6000000000000000L.setTrue(63),
            0x7000000000000000L.setTrue(63)
        )

        private val LongMaxValue = BigDecimal(Long.MAX_VALUE)
        private val LongMinValue = BigDecimal(Long.MIN_VALUE)

        /**
         * Matches powerDecimals, whose largest divisor is 10^15.
         */
        private const val MaxDecimalScale = 15

        // BigDecimal 的 intCompact 为此值时表示数值存放在 intVal 中
        private const val INFLATED = Long.MIN_VALUE

        private fun getIntVal(decimal: BigDecimal): BigInteger? {
            return unsafe.getObjectVolatile(decimal, intValOffset) as? BigInteger
        }

        private fun getIntCompact(decimal: BigDecimal): Long {
            return unsafe.getLongVolatile(decimal, intCompactOffset)
        }

        /**
         * The fast path takes a compact unscaled long with a scale of 0 to 15. Otherwise the value
         * is normalised first and, if still not compact, written as a zip BigInteger.
         */
        private fun encodeBigDecimal(value: BigDecimal, ctx: EncodeContext): Long {
            var scale = value.scale()
            var intCompact = getIntCompact(value)
            if (scale in 0..MaxDecimalScale && intCompact != INFLATED)
                return encodeSimpleNumber(intCompact, scale, ctx)
            // Values outside the Long range are rejected even when their scale is small.
            if (!(value <= LongMaxValue && value >= LongMinValue))
                throw Res.getNotSupportedException(Res.ArrayJsonReaderException_8, LongMinValue, LongMaxValue, value)
            // Scales above 15 are rounded half-up to 15 digits.
            var newValue = if (scale > MaxDecimalScale) value.setScale(MaxDecimalScale, BigDecimal.ROUND_HALF_UP) else value
            newValue = newValue.stripTrailingZeros()
            scale = newValue.scale()
            // For example, 1E+3 after stripTrailingZeros has scale -3; rebuilding it from "1000"
            // gives scale 0, which the scale nibble can hold.
            if (scale < 0) {
                newValue = BigDecimal(newValue.toPlainString())// 负scale转为scale为0的等值数
                scale = newValue.scale()
            }
            intCompact = getIntCompact(newValue)
            if (intCompact != INFLATED) {
                require(scale in 0..MaxDecimalScale)
                return encodeSimpleNumber(intCompact, scale, ctx)
            }
            // Reached when the unscaled value does not fit a long, for example 15 integer digits
            // with 15 fraction digits.
            var firstMask: Long
            val byteArray = ctx.getByteArray()
            var intVal = getIntVal(newValue) as BigInteger
            if (intVal.compareTo(BigInteger.ZERO) >= 0)
                firstMask = 0x0000000000000000L or scale.toLong()
            else {
                firstMask = 0x0000000000000010L or scale.toLong()
                intVal = intVal.negate()
            }
            require(scale >= 0)
            ctx.len = BytesTransform.writeZipBigInteger(intVal, byteArray, 0)
            // The type nibble 0 or 1 comes from firstMask bit 4 shifted to bit 60, the scale lands
            // in bits 56-59 and the byte count in bits 48-55.
            return (firstMask shl 56) or (ctx.len.toLong() shl 48)
        }

        /**
         * Uses the direct bit-63 form when the scale is 3 or less and the magnitude fits 60 bits.
         * Otherwise it uses type 0 or 1 with the value in the low 48 bits, or in eight buffer
         * bytes.
         */
        private fun encodeSimpleNumber(intCompact: Long, scale: Int, ctx: EncodeContext): Long {
            var uValue = intCompact
            if(scale <= 3 && uValue in -0x0fffffffffffffffL..0x0fffffffffffffffL) return getNumberIndexValue(uValue, scale)
            val realScale = RealScale.getLen(uValue,scale)
            if(realScale != scale){
                // Drops scale - realScale digits. For example, scale 4 and realScale 2 divide by
                // powerDecimals[1] = 100.
                uValue /= powerDecimals[scale - realScale - 1]
                if(realScale <= 3 && uValue in -0x0fffffffffffffffL..0x0fffffffffffffffL) return getNumberIndexValue(uValue, realScale)
            }
            val mask: Long = uValue.let {
                if (it >= 0) {
                    0x0000000000000000L or realScale.toLong()
                } else {
                    0x0000000000000010L or realScale.toLong()
                }
            }
            // Long.MIN_VALUE is stored with magnitude 0, and decodeNumber turns (negative, 0) back
            // into Long.MIN_VALUE.
            val pValue = if (uValue >= 0) uValue else if (uValue == Long.MIN_VALUE) 0L else -uValue
            // A magnitude below 2^48 stays inline with length 6, which decode(zipLong, len) reads
            // back from the low 48 bits.
            if (pValue in 0..0x0000ffffffffffff) {
                ctx.len = 6
                return (mask shl 56) or 0x0006000000000000L or pValue
            } else {
                ctx.len = 8
                Bits.putLongL(pValue, ctx.getByteArray(), 0)
                return (mask shl 56) or 0x0008000000000000L
            }
        }

        /**
         * The magnitude is ORed under the mark, so callers must keep it within 60 bits.
         */
        private fun getNumberIndexValue(uValue: Long,scale: Int): Long {
            return if(uValue >= 0)
                return uValue or decimalDotMarks[scale]
            else
                return (-uValue) or negativeDecimalDotMarks[scale]
        }

        /**
         * For example, "ab" becomes 0x3002000000006261: bytes 0x61 and 0x62 sit low byte first,
         * with length 2 in bits 48-55.
         */
        private fun encodeString(value: String, ctx: EncodeContext): Long {
            //不超过6字节时低字节在前直接存入zipLong
            val bytes = value.toByteArray()
            val len = bytes.size
            ctx.len = len
            var c = 0x3000000000000000L
            if (len <= 6)
                for (i in 0..len - 1)
                    c = c or (bytes[i].toLongNoNegative() shl 8*i)
            else
                System.arraycopy(bytes, 0, ctx.getByteArray(len), 0, len)
            // The length byte holds 255 for strings longer than 252 bytes, while ctx.len keeps the
            // true length.
            return c or ((if (len <= 252) len else 255).toLong() shl 48)
        }

        /**
         * Uses no payload, so ctx.len is reset to 0.
         */
        private fun encodeBool(value: Boolean, ctx: EncodeContext): Long {
            ctx.len = 0
            return if (value) 0x2000000000000000L else 0x2100000000000000L
        }

        private fun encodeDecimal(value: Decimal6f, ctx: EncodeContext): Long {
            val uValue = value.unscaledValue()
            val realScale = with(RealScale) { uValue.getLenAs6Scale() }
            // Divides out 6 - realScale trailing digits. For example, realScale 2 uses
            // powerDecimals[3] = 10^4.
            val result = if(realScale == 6) uValue else uValue / powerDecimals[5-realScale]
            return encodeSimpleNumber(result, realScale, ctx)
        }

        /**
         * Writes 16 bytes to the buffer: most significant bits at offset 0 and least significant
         * at 8. The constant carries type 4 and length 16 in bits 48-55.
         */
        private fun encodeUUID(value: UUID, ctx: EncodeContext): Long {
            val byteArray = ctx.getByteArray()
            Bits.putLongL(value.mostSignificantBits, byteArray, 0)
            Bits.putLongL(value.leastSignificantBits, byteArray, 8)
            ctx.len = 16
            return 0x4010000000000000L
        }

        /**
         * Tagged with type 7 and second data type 1, which decodeByteArray returns as the raw
         * array.
         */
        private fun encodeByteArray(value: ByteArray, ctx: EncodeContext): Long {
            if (value.size == 0)
                return 0x7100000000000000L
            val stream = ctx.createStream(value.size)
            stream.write(value)
            stream.flush()
            return if (ctx.len == 0)
                0x7100000000000000L or (ctx.len.toLong() shl 48)
            else if (ctx.len <= 6)
                // Payloads of six bytes or fewer are copied from the source array into the low
                // bytes of the zipLong.
                0x7100000000000000L or (ctx.len.toLong() shl 48) or Bits.getLongLL(value, 0, ctx.len)
            else
                0x7100000000000000L or ((if (ctx.len <= 252) ctx.len else 255).toLong() shl 48)
        }

        /**
         * The stream's flag becomes the second data type. decodeByteArray handles only flags 1 and
         * 2.
         */
        private fun encodeStream(value: IBoxedOutputStream, ctx: EncodeContext): Long {
            val secondDataType = value.dataTypeFlag.toLong()
            require(secondDataType in 0..14)
            val stream = ctx.createStream(value.minCapacity)
            value.write(stream)
            stream.flush()
            return if (ctx.len == 0)
                0x7000000000000000L or (secondDataType shl 56) or (ctx.len.toLong() shl 48)
            else if (ctx.len <= 6)
                0x7000000000000000L or (secondDataType shl 56) or (ctx.len.toLong() shl 48) or Bits.getLongLL(ctx.current, 0, ctx.len)
            else
                0x7000000000000000L or (secondDataType shl 56) or ((if (ctx.len <= 252) ctx.len else 255).toLong() shl 48)
        }

        /**
         * Values within ±(2^60 - 1) use the direct form with scale 0. Larger ones take eight
         * buffer bytes with length 8.
         */
        private fun encodeLong(value: Long, ctx: EncodeContext): Long {
            if (value in -0x0fffffffffffffffL..0x0fffffffffffffffL)
                return getNumberIndexValue(value,0)
            var mask: Long
            var pValue: Long
            if (value >= 0) {
                mask = 0x0000000000000000L
                pValue = value
            } else {
                mask = 0x0000000000000010L
                pValue =
                    if (value == Long.MIN_VALUE)
                        0
                    else
                        -value
            }
            ctx.len = 8
            Bits.putLongL(pValue, ctx.getByteArray(), 0)
            return (mask shl 56) or 0x0008000000000000L
        }

        /**
         * Every Int fits 60 bits, so no buffer is used.
         */
        private fun encodeInt(value: Int): Long {
            return getNumberIndexValue(value.toLong(), 0)
        }

        /**
         * Builds the signed value, then returns an Int or Long for scale 0, Decimal6f where the
         * value fits and BigDecimal otherwise.
         */
        private fun decodeNumber(pValue: Long, scale: Int, sign: Boolean): Any {
            val uValue =  if (sign) pValue else if (pValue == 0L) Long.MIN_VALUE else -pValue
            return when (scale) {
                0 -> tryToInt(uValue)
                // Each bound is about Long.MAX_VALUE / 10^(6 - scale), so rescaling to six places
                // cannot overflow. For example, 92233720368547 × 10^5 is still below
                // Long.MAX_VALUE.
                1 -> if (uValue in -92233720368547L..92233720368547L) Decimal6f.valueOfUnscaled(uValue,1) else BigDecimal.valueOf(uValue, 1)
                2 -> if (uValue in -922337203685477L..922337203685477L) Decimal6f.valueOfUnscaled(uValue,2) else BigDecimal.valueOf(uValue, 2)
                3 -> if (uValue in -9223372036854775L..9223372036854775L) Decimal6f.valueOfUnscaled(uValue,3) else BigDecimal.valueOf(uValue, 3)
                4 -> if (uValue in -92233720368547758L..92233720368547758L) Decimal6f.valueOfUnscaled(uValue,4) else BigDecimal.valueOf(uValue, 4)
                5 -> if (uValue in -922337203685477580L..922337203685477580L) Decimal6f.valueOfUnscaled(uValue,5) else BigDecimal.valueOf(uValue, 5)
                6 -> Decimal6f.valueOfUnscaled(uValue,6)
                else -> BigDecimal.valueOf(uValue, scale)
            }
        }

        private fun tryToInt(value: Long): Any {
            return if (value in -2147483648..2147483647) value.toInt() else value
        }

        /**
         * The magnitude was written unsigned, so the sign flag is reapplied here.
         */
        private fun decodeNumber(pValue: BigInteger, scale: Int, sign: Boolean): Any =
            if (sign)
                BigDecimal(pValue, scale)
            else
                BigDecimal(pValue.negate(), scale)

        private fun decodeUUID(bytes: ByteArray): UUID {
            val mostSigBits = Bits.getLongL(bytes, 0)
            val leastSigBits = Bits.getLongL(bytes, 8)
            return UUID(mostSigBits, leastSigBits)
        }

        /**
         * Flag 2 reads the bytes back as an IntArray, and any other flag throws.
         */
        private fun decodeByteArray(byteArray: ByteArray, len: Int, secondDataType: Int): Any {
            return when (secondDataType) {
                1 -> byteArray
                2 -> IntArrayInputStream(ByteArrayInputStream(byteArray, 0, len), len).toIntArray()
                else -> throw NotSupportedException("decode in heap error,not supported flag: $secondDataType")
            }
        }

        /**
         * The shift is arithmetic, so a zipLong with bit 63 set yields a negative type that no
         * when branch matches.
         */
        private fun getDataType(indexValue: Long): Int {
            return (indexValue shr 60).toInt()
        }

        private fun getSecondDataType(indexValue: Long): Int {
            // Infix functions share one precedence and associate left, so the mask is applied
            // before the shift, giving bits 56-59.
            return (indexValue and 0x0f00000000000000L shr 56).toInt()
        }
    }
}
