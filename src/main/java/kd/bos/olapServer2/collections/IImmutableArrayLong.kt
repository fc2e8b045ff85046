/*
 * A read-only sequence of Long values whose length and indexes are Long values.
 */
package kd.bos.olapServer2.collections

interface IImmutableArrayLong {
    val length: Long
    operator fun get(index: Long): Long
}
