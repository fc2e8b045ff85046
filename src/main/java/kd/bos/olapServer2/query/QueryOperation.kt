/*
 * Infix operators that combine bitmaps and index scanners as union (or) and intersection (and),
 * each by wrapping its two operands in a composite object. getValidValues pairs a bitmap with an
 * iterator over a long range.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IIndexValueIterator

import kotlin.ranges.LongRange

infix fun IImmutableBitmap.or(other: IImmutableBitmap): IImmutableBitmap {
    return ImmutableOrBitmap2(this, other)
}

infix fun IImmutableBitmap.and(other: IImmutableBitmap): IImmutableBitmap {
    return ImmutableAndBitmap2(this, other)
}

infix fun IImmutableBitmap.getValidValues(range: LongRange): IIndexValueIterator {
    return ValidValueIterator(this, range.iterator())
}

infix fun IIndexScanner.or(other: IIndexScanner): IIndexScanner {
    // Chained calls nest from the left, so in a or b or c the result of (a or b) becomes one
    // element of the outer two-element array.
    val scanners = arrayOf(this, other);
    return OrIndexScanner(scanners);
}

infix fun IIndexScanner.and(other: IIndexScanner): IIndexScanner {
    val scanners = arrayOf(this, other);
    return AndIndexScanner(scanners);
}
