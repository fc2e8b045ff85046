/*
 * Exposes measure values in which only the main measure slot holds a value; reading any other
 * index returns undefined.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IMeasureValues

class SingleMeasureValues(override val count: Int, val mainMeasureIndex: Int, var mainMeasureValue: Any? = undefined) : IMeasureValues {
    override operator fun get(measureIndex: Int) = if (measureIndex == mainMeasureIndex) {
        mainMeasureValue
    } else {
        undefined
    }
}
