/*
 * Extension functions wrap Kotlin iterators, arrays, lists and LongArrays in this package's
 * iterator types, so callers can use the next and current style on standard collections.
 */
@file:JvmName("IReferenceIteratorKt")

package kd.bos.olapServer2.collections

fun <T> Iterator<T>.toReferenceIterator() : IReferenceIterator<T> = KotlinIterator(this)

fun <T> Array<T>.toReferenceIterator() : IReferenceIterator<T> = KotlinArrayIterator(this)

fun <T> List<T>.toReferenceIterator() : IReferenceIterator<T> = KotlinListIterator(this)

fun LongArray.toLongIterator() : ILongIterator = KotlinLongArrayIterator(this)
