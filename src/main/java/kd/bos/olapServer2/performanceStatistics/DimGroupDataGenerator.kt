/*
 * Builds rows of generated test data for a cube's dimensions and measures from the member-index
 * combinations produced by DimGroupDataItr. The generator owns one iterator and one DimGroupRow
 * view over it. hasNext advances the iterator, and next returns that same view, whose properties
 * read the iterator's current member indexes and measure values each time they are accessed.
 * Callers must call hasNext exactly once before each next. Any array or row a caller wants to keep
 * must be copied, since the view refills its arrays in place.
 */
package kd.bos.olapServer2.performanceStatistics

import java.util.UUID

import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.TMember

class DimGroupDataGenerator
constructor(private val dimensions: Array<Dimension>, private val measures: Array<Measure>, intArraySequenceBuilder: IntArraySequenceBuilder? = null, private val dataValueSuffix: Int = 19) : Iterator<DimGroupDataGenerator.DimGroupRow> {


    val itr: DimGroupDataItr = DimGroupDataItr(dimensions, measures, intArraySequenceBuilder, dataValueSuffix)


    // Each getter reflects the iterator's position at the moment it is read, not at the moment the
    // row was handed out.
    inner class DimGroupRow(private val iterator: DimGroupDataItr) {
        private var _currentRowValueArray: Array<Any?> = arrayOfNulls<Any?>(dimensions.size + measures.size)
        val currentRowIndex: Long get() = iterator.currentRowIndex
        val currentRowMeasureValue: Array<Any?> get() = iterator.currentRowMeasureValue
        val dynamicCalcMemberCount: Unit
            get() {
                iterator.dynamicCalcMemberCount
            }
        val currentRowMemberIndexArray: IntArray get() = iterator.resultIntArray
        // Measures come first, then one member per dimension: with 1 measure and 2 dimensions,
        // slot 0 holds the measure value and slots 1 and 2 hold the members of dimensions 0 and 1.
        val currentRowValueArray: Array<Any?>
            get() {
                for (i in 0 until _currentRowValueArray.size) {
                    _currentRowValueArray[i] =
                            if (i < measures.size) {
                                currentRowMeasureValue[i]
                            } else {
                                dimensions[i - measures.size].members[currentRowMemberIndexArray[i - measures.size]]
                            }
                }
                return _currentRowValueArray
            }
        // Fills the key array until the first read and needs dimensions to be non-empty because it
        // refers to dimensions[0].
        private val EmptyMember: Member = TMember(-1, Member.Null, emptyList(), 0, UUID.randomUUID(), dimensions[0], MemberStorageTypes.Stored, null)
        private val _currentDimensionKeys: Array<Member> = Array(dimensions.size) { EmptyMember }
        val currentDimCombArray: Array<Member>
            get() {
                for (i in dimensions.indices) {
                    // Member indexes from the iterator index dimension.members directly, so each
                    // member's position must equal its index in that list.
                    _currentDimensionKeys[i] = dimensions[i].members[currentRowMemberIndexArray[i]]
                }
                return _currentDimensionKeys
            }
        val sb: StringBuilder = StringBuilder()
        // Returns null before the first successful advance; otherwise it gives the measure values
        // followed by each member name in double quotes, all inside brackets. The shared builder
        // is cleared after each call so the next call starts empty.
        val currentDataRowString: String?
            get() {

                return if (currentRowIndex < 0) {
                    null
                } else {
                    sb.append("[")
                    for (i in measures.indices) {
                        if (i > 0) {
                            sb.append(", ")
                        }
                        sb.append(currentRowMeasureValue[i].toString())
                    }
                    for ((i, dim) in dimensions.withIndex()) {
                        sb.append(", \"" + dim.members[currentRowMemberIndexArray[i]].name + '"')
                    }
                    sb.append("]")
                    val result = sb.toString()
                    sb.setLength(0)
                    result
                }
            }
    }

    val currentDimGroupRow: DimGroupRow = DimGroupRow(itr)

    // Advances the underlying iterator; next() only hands out the shared row view.
    override fun hasNext(): Boolean {
        return itr.next()
    }

    override fun next(): DimGroupRow {
        return currentDimGroupRow
    }

    companion object {
        private fun getCubeDimensionArray(cubeMeta: Cube): Array<Dimension> {
            return Array(cubeMeta.dimensions.count) { k -> cubeMeta.dimensions[k] }
        }

        private fun getCubeMeasureArray(cubeMeta: Cube): Array<Measure> {
            return Array(cubeMeta.measures.count) { k -> cubeMeta.measures[k] }
        }
    }

    // Takes every dimension and measure of the cube in the cube's order and uses the default
    // suffix 19.
    constructor(cubeMeta: Cube, intArraySequenceBuilder: IntArraySequenceBuilder? = null) : this(getCubeDimensionArray(cubeMeta), getCubeMeasureArray(cubeMeta), intArraySequenceBuilder)
}
