/*
 * Copies a collection into a new array, reading the elements by index from 0 through count-1.
 */
@file:JvmName("IImmutableCollectionKt")

package kd.bos.olapServer2.collections.objectModel

@Suppress("UNCHECKED_CAST")
inline fun <reified E> IImmutableCollection<E>.toTypedArray(): Array<E> {
    val count = this.count
    return Array<E?>(count) { i ->
        this[i]
    } as Array<E>
}
