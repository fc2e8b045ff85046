/*
 * Extension functions that build lazy iterator adapters. Each call wraps the receiver in a
 * mapping, flattening or filtering iterator, so chained calls form a pipeline in which every
 * next() on the outer adapter pulls from the one beneath it.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.ILongIterator
import kd.bos.olapServer2.collections.IReferenceIterator

fun <T, R> IReferenceIterator<out T>.map(transform: (T) -> R)
        : IReferenceIterator<R> = ReferenceMapIterator(this, transform)

fun <T> IReferenceIterator<out T>.mapToLong(transform: (T) -> Long)
        : ILongIterator = LongMapIterator(this, transform)

fun <R> ILongIterator.map(transform: (Long) -> R)
        : IReferenceIterator<R> = Long2MapIterator(this, transform)

fun <TSource : IIterator, TTarget : IIterator> TSource.flat2(map: (TSource) -> TTarget)
        : FlatMapIterator<TSource, TTarget> = FlatMapIterator(this, map)

fun <TSource : IIterator, R> TSource.flat(transform: (TSource) -> IReferenceIterator<out R>)
        : IReferenceIterator<R> = ReferenceFlatMapIterator(this, transform)

/**
 * Unlike filter, the predicate receives the source iterator itself rather than an element value.
 */
fun <TSource: IIterator> TSource.filterSource(predicate: (TSource) -> Boolean)
        : IReferenceIterator<TSource> = FilterIterator(this, predicate)

fun <T> IReferenceIterator<out T>.filter(predicate: (T) -> Boolean)
        : IReferenceIterator<T> = ReferenceFilterIterator(this, predicate)
