/*
 * Holds process-wide constants, tunable globals and small helpers for bit flags, unsigned
 * widening, bit-to-long counts and full stream reads. ComputingTimeOut and DefaultWorkerCount are
 * mutable globals whose accessors replace out-of-range values.
 */
package kd.bos.olapServer2.common

import java.io.InputStream
import kotlin.math.min

const val DEBUG = false

var dynamicCalcEnabled: Boolean = true

const val INVALID_LSN: Long = -1

const val INVALID_CUBE_ID: Int = -1

val undefined: Any = object { override fun toString(): String = "Undefined" }

val availableProcessors = Runtime.getRuntime().availableProcessors()

var ComputingTimeOut: Long = -1L
    get() = if (field <= 0) 20L else field

/**
 * The initializer assigns through the setter inside resetDefaultWorkerCount, then stores the
 * returned value again.
 */
var DefaultWorkerCount: Int = resetDefaultWorkerCount()
    set(value) {
        // Zero or below becomes the processor count; larger values are capped at 128.
        field = if(value <= 0) availableProcessors else value.coerceAtMost(128)
    }

val emptyIntArray = IntArray(0)

@Suppress("NOTHING_TO_INLINE")
inline fun Long.getBit(bitCount: Int): Boolean {
    return this and (1L shl bitCount) != 0L
}

@Suppress("NOTHING_TO_INLINE")
inline fun Long.setTrue(bitCount: Int): Long {
    return this or (1L shl bitCount)
}

@Suppress("NOTHING_TO_INLINE")
inline fun Long.setFalse(bitCount: Int): Long {
    return this and (1L shl bitCount).inv()
}

@Suppress("NOTHING_TO_INLINE")
inline fun Int.getBit(bitCount: Int): Boolean {
    return this and (1 shl bitCount) != 0
}

@Suppress("NOTHING_TO_INLINE")
inline fun Int.setTrue(bitCount: Int): Int {
    return this or (1 shl bitCount)
}

@Suppress("NOTHING_TO_INLINE")
inline fun Int.setFalse(bitCount: Int): Int {
    return this and (1 shl bitCount).inv()
}

/**
 * The mask removes sign extension, e.g. byte -1 becomes 255.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun Byte.toIntNoNegative(): Int = this.toInt() and 0xFF

@Suppress("NOTHING_TO_INLINE")
inline fun Byte.toLongNoNegative(): Long = this.toLong() and 0xFF

@Suppress("NOTHING_TO_INLINE")
inline fun Short.toIntNoNegative(): Int = this.toInt() and 0xFFFF

@Suppress("NOTHING_TO_INLINE")
inline fun Short.toLongNoNegative(): Long = this.toLong() and 0xFFFF

@Suppress("NOTHING_TO_INLINE")
inline fun Int.toLongNoNegative(): Long = this.toLong() and 0xFFFFFFFF

fun Long.toIntNoNegative(): Int {
    // Throws IllegalArgumentException for negatives or values above Int.MAX_VALUE.
    require(this and (Int.MAX_VALUE.toLong()) == this)
    return this.toInt()
}

fun bitCountToLongCount(bitCount: Int): Int {
    // shr 6 divides by 64 and a partial word rounds up, e.g. 64 bits need 1 long and 65 bits need
    // 2.
    return if(bitCount % Long.SIZE_BITS == 0) bitCount shr 6 else (bitCount shr 6) + 1
}

fun bitCountToLongCount(bitCount: Long): Long {
    return if(bitCount % Long.SIZE_BITS == 0L) bitCount shr 6 else (bitCount shr 6) + 1
}

// Only runs and times the body when DEBUG is on
@Suppress("NOTHING_TO_INLINE")
inline fun statistics(body: ()->Unit) {
    if (DEBUG) {
        val sw = Stopwatch.newStart()
        try {
            body()
        } finally {
            println("耗时 ${sw.toMilliSeconds()} ms")
        }
    }
}

fun resetComputingTimeOut() {
    ComputingTimeOut = -1L
}

fun resetDefaultWorkerCount(): Int {
    // Two processors give min(4,2)=2; sixteen give 4; thirty-two give min 4 raised to 32/4=8.
    DefaultWorkerCount = min(4, availableProcessors).coerceAtLeast(availableProcessors / 4)
    return DefaultWorkerCount
}

fun InputStream.readByteArray(bytes: ByteArray): Int {
    return readByteArray(bytes, 0, bytes.size)
}

fun InputStream.readByteArray(bytes: ByteArray, offset: Int, len: Int): Int {
    var i = 0
    // Loops because read may return fewer bytes than asked; returns the count read before end of
    // stream, or len once filled.
    while (i < len) {
        val c = read(bytes, offset + i, len - i)
        if (c < 0) return i
        i += c
    }
    return len
}
