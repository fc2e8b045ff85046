/*
 * Enumerates the combinations of member positions that a computing unit covers, one dimension at a
 * time. The constructor fills an IntArraySequenceBuilder bound to dimensionKeys. A dimension fixed
 * by the unit's target gets a single value, and every other dimension gets an array of candidate
 * positions. next advances the built sequence, and current always returns that same dimensionKeys
 * array, so callers must read or copy it before calling next again.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MemberStorageTypes

class OverrideDataCollection(cube: Cube, filter: DimensionFilterCollection,
                             includeDynamicMemberWhenNullFilter: Boolean, unit: IComputingUnit) : IReferenceIterator<IntArray> {
    private val dimensionKeys: IntArray
    private val seq: IIterator
    init {
        val dims = cube.dimensions
        dimensionKeys = IntArray(dims.count)
        val builder = IntArraySequenceBuilder(dimensionKeys)
        var k = 0
        val count = dims.count

        while (k < count) {
            val dim = dims[k]

            val fixedValue = unit.target[k]
            //fixedValue>-1 则确定了明确的成员 直接给与确定值 否则 按照filter or not 分别给地址值
            if (fixedValue > -1) {
                builder.setFixedValue(k, fixedValue)
            }
            else{
                // A filter on this dimension limits the candidates to the positions of its listed
                // members, even when those are not stored members.
                val findFilter = filter[dim]
                if (findFilter != null) {
                    builder.setArrayValue(k, findFilter.members.map{it.position}.toIntArray())
                }
                //无过滤器且需包含动态成员 则纳入所有成员
                else if(includeDynamicMemberWhenNullFilter){
                    builder.setArrayValue(k, dim.members.map{it.position}.toIntArray())
                }
                else {
                    //当前无过滤器  则设置为纳入所有存储类型的成员
                    val stored = dim.members.filter { it.storageType == MemberStorageTypes.Stored }
                    builder.setArrayValue(k, stored.map{it.position}.toIntArray())
                }
            }
            k++
        }

        // The sequence is built only after every dimension has received a fixed value or an array
        // value.
        seq = builder.build()
    }

    override fun next(): Boolean{
        return seq.next()
    }

    override val current: IntArray
        get() = dimensionKeys
}
