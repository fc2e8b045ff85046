/*
 * A read-only sequence of Int values whose length and indexes are Long values.
 */
package kd.bos.olapServer2.collections

interface IImmutableArrayInt {
    val length: Long
    operator fun get(index: Long): Int
}
