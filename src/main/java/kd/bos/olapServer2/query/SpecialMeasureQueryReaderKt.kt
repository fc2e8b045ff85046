/*
 * Picks the measure filter for a reader: a reader with no measure fields, or with neither flag
 * set, is returned unchanged, and excludeNullOrDefault wins over excludeNull when both are set.
 */
@file:JvmName("SpecialMeasureQueryReaderKt")

package kd.bos.olapServer2.query

import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader

fun IQueryReader.excludeSpecialMeasure(excludeNull: Boolean,  excludeNullOrDefault : Boolean) : IQueryReader {
    val destination = selectFields.filterIsInstance<IMeasureSelectField>()
    if(!destination.any()) return this
    return when {
        excludeNullOrDefault -> SpecialMeasureQueryReader(this, NotDefaultOrNullMeasureFilter)
        excludeNull -> SpecialMeasureQueryReader(this, NotNullMeasureFilter)
        else -> this
    }
}
