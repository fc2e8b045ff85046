/*
 * Holds one mutable input row for a cube. Each dimension gets an int key that stores the chosen
 * member's position, and each measure gets one value slot. Name-based setters look up the
 * dimension, member or measure in the cube metadata and then write by position, while index-based
 * setters write the arrays directly. Both arrays are allocated once and reused, and reset returns
 * them to their unset markers so the row can be refilled. The keys and values properties return
 * those same live objects, so a reader sees later writes unless it copies first.
 */
package kd.bos.olapServer2.dataEntities

import java.util.Arrays

import kd.bos.olapServer2.collections.AbstractIntArrayDimensionKeys
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.DimensionKeysBase.Companion.toString
import kd.bos.olapServer2.dataEntities.DimensionKeysBase.Companion.toStringBuilder
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member

class InputRow(private val cube: Cube) : IInputRow {

    private val keysObj: DimensionKeys
    private val valuesObj: MeasureValues

    init {
        // -1 marks a dimension whose member has not been set yet, and reset writes the same marker
        // back.
        val keys = IntArray(cube.dimensions.count) { -1 }
        keysObj = DimensionKeys(keys, cube)
        // undefined marks a measure that has not been set yet, and reset restores it.
        val values = Array<Any?>(cube.measures.count) { undefined }
        valuesObj = MeasureValues(values)
    }

    override fun setDimensionValue(dimensionName: String, memberName: String) {
        val dimension = cube.dimensions[dimensionName]
        val member = dimension.members[memberName]
        this.setDimensionValue(dimension, member)
    }

    fun setDimensionValue(dimension: Dimension, member: Member) {
        // The caller must pass a member of this dimension, because only its position is stored and
        // nothing here checks that the two match.
        keysObj.keys[dimension.position] = member.position
    }

    override fun setDimensionValue(dimensionIndex: Int, memberIndex: Int) {
        keysObj.keys[dimensionIndex] = memberIndex
    }

    override fun setMeasureValue(measureName: String, value: Any?) {
        val measure = cube.measures[measureName]
        this.setMeasureValue(measure, value)
    }

    fun setMeasureValue(measure: Measure, value: Any?) {
        valuesObj.values[measure.position] = value
    }

    fun setMeasureValue(measureIndex: Int, value: Any?) {
        valuesObj.values[measureIndex] = value
    }

    fun reset() {
        keysObj.reset()
        valuesObj.reset()
    }

    override val keys: IDimensionKeys get() {
        return keysObj
    }

    override val values: IMeasureValues get() {
        return valuesObj
    }

    override fun getDimensionName(dimensionIndex: Int): String {
        return cube.dimensions[dimensionIndex].name
    }

    override fun getMemberName(dimensionIndex: Int): String {
        val valueIndex = keysObj.keys[dimensionIndex] //取得Dim对应的member的index
        // This reads the member position last stored for the dimension, so the dimension should
        // have been set before its name is asked for.
        return cube.dimensions[dimensionIndex].members[valueIndex].name
    }

    override fun getMeasureName(measureIndex: Int): String {
        return cube.measures[measureIndex].name
    }

    private class DimensionKeys(keys: IntArray, private val cube: Cube) : AbstractIntArrayDimensionKeys(keys) {
        fun reset() {
            Arrays.fill(this.keys, -1)
        }

        override fun toString(): String {
            return this.toString(cube.dimensions)
        }

        /**
         * Exposes the base class's values array under the name keys, so the row's setters and
         * reset write through it.
         */
        val keys: IntArray
            get() = values
    }

    class MeasureValues(values: Array<Any?>) : IMeasureValues {
        /**
         * The field is internal so the enclosing row can write slots directly, and the constructor
         * keeps the array it is given rather than a copy.
         */
        internal val values: Array<Any?>

        init {
            this.values = values
        }

        override val count: Int get() {
            return values.size
        }

        override fun get(measureIndex: Int): Any? {
            return values[measureIndex]
        }

        fun reset() {
            Arrays.fill(values, undefined)
        }

        override fun toString(): String {
            return Arrays.toString(values)
        }
    }

    /**
     * Prints the dimension keys first, then each measure as name=value in cube order, and prints
     * null when a value is null.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        keysObj.toStringBuilder(cube.dimensions, sb)
        for (measure in cube.measures) {
            sb.append(", ").append(measure.name).append('=')
                .append(valuesObj.get(measure.position)?.toString() ?: "null")
        }
        return sb.toString()
    }
}
