/*
 * Appends each row's dimension value to a StringBuilder as an index into the field's outMembers
 * array, using a position-to-index map built once at construction.
 */
package kd.bos.olapServer2.selects

import java.util.HashMap

class DimensionFieldWriterV1(
    private val field: IDimensionSelectField
    , val sb: StringBuilder
):ISelectFieldWriter{
        override fun getField(): IDimensionSelectField = field
        private val outMap = HashMap<Int, Int>()

        init {
            val outMembers = (field as IDimensionSelectFieldV1).outMembers
            // If two members share a position, the later index wins.
            outMembers.forEachIndexed{index,member -> outMap.put(member.position,index)}
        }
        override fun write() {
            sb.append(outMap.get(field.current))
        }

}
