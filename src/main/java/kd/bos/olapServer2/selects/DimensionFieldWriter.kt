/*
 * Writes a dimension field's current member to JSON, compressing repeats. The first time a member
 * position appears, it is written as a string holding its output index and name. Later occurrences
 * are written as that index alone.
 */
package kd.bos.olapServer2.selects

import com.fasterxml.jackson.core.JsonGenerator

import java.util.HashMap

import kd.bos.olapServer2.metadata.MemberCollection

class DimensionFieldWriter(
        private val field: IDimensionSelectField
        , private val jsonGen: JsonGenerator
) : ISelectFieldWriter {
    override fun getField(): IDimensionSelectField = field
    private val map = HashMap<Int, Int>()
    private var targetSize: Int = 0
    private val members: MemberCollection = field.dimension.members

    override fun write() {
        val position = field.current
        val outIndex = map[position]
        // Example: positions 7, 3, 7 write "0:" plus the name of 7, then "1:" plus the name of 3,
        // then the number 0.
        if (outIndex == null) {
            map[position] = targetSize
            jsonGen.writeString("$targetSize:${members[position].name}")
            targetSize++
        } else {
            jsonGen.writeNumber(outIndex)
        }
    }
}
