/*
 * Overlays sandbox edits on a measure read from the cube. For the current row index it looks up
 * the updated-value dictionary and returns the value found there, falling back to the wrapped
 * field's value only when the lookup yields the undefined marker.
 */
package kd.bos.olapServer2.query.sandboxs

import kd.bos.olapServer2.collections.IImmutableDictionary
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IRowIndexSelectField

class SandboxMeasureSelectField(private val realMeasureField : IMeasureSelectField, updatedSandboxDict: IImmutableDictionary<Long, Any?>, private val rowIndexItr : IRowIndexSelectField) : IMeasureSelectField {


    private val updatedSandboxDict: IImmutableDictionary<Long, Any?> = updatedSandboxDict

    override val current: Any?
        get() {
            val ret = updatedSandboxDict.tryGetValue(rowIndexItr.current)
            // The identity check against undefined means a null stored in the dictionary is
            // returned as null rather than falling back to the cube value.
            return if (ret === undefined) realMeasureField.current else ret
        }

    override val name: String
        get() = realMeasureField.name
}
