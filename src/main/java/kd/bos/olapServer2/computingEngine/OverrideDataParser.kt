/*
 * Turns comma-separated override text into OverrideData for a cube. Each unit is either a
 * dimension and member pair, written as "Dim.Member" or "Dim@Member", or a lone member of the main
 * dimension. Results are cached by the whole string, and each unit's split result is cached
 * separately, so repeated expressions reuse the same OverrideData objects.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.tools.Res

/**
 * 在这个阶段需要处理的内容：
 * 1、根据分隔符区分维度还是主维度
 * 2、内容到索引的映射
 */
class OverrideDataParser(private val cube: Cube, private val mainDimension: Dimension?) {
    private val dimOrMemberMapCache = HashMap<String, List<String>>()
    private val overrideDataMapCache = HashMap<String, OverrideData>()

    /**
     * The cache key is the raw text, so the same units with different spacing or order are cached
     * as separate entries.
     */
    fun getOrCreateOverrideData(dimAndMembers: String): OverrideData {
        var data = overrideDataMapCache[dimAndMembers]
        if (data == null) {
            data = this.createOverrideDataCore(dimAndMembers)
            overrideDataMapCache[dimAndMembers] = data
        }

        return data
    }

    private fun createOverrideDataCore(dimAndMember: String): OverrideData {
        val dimMembers = dimAndMember.split(",")
        val dims = cube.dimensions
        // -1 marks dimensions that are not overridden, which matches the negative "no override"
        // convention of OverrideData.get.
        val overrideArray = IntArray(dims.count) { -1 }
        for (unit in dimMembers) {
            // 主维度或维度
            val dimOrMember = dimOrMemberMapCache[unit] ?: OverrideData.parseSplitData(unit).apply {
                dimOrMemberMapCache[unit] = this
            }

            if (dimOrMember.size == 1) {
                if (mainDimension != null) {
                    //主维度只有一个数据的话 走单体覆盖
                    if (dimMembers.size == 1) {
                        val member = mainDimension.members[dimOrMember[0]]
                        return OverrideSingleData(dims, mainDimension.position, member.position)
                    } else {
                        // When there are several units, the main-dimension member goes into the
                        // shared array like any other dimension.
                        overrideArray[mainDimension.position] = mainDimension.members[dimOrMember[0]].position
                    }
                } else {
                    throw Res.getRuntimeException(Res.ComputingScopeException_1, dimOrMember[0])
                }
            } else if (dimOrMember.size == 2) {
                val dim = dims[dimOrMember[0]]
                // If a later unit names the same dimension, it overwrites the earlier one.
                overrideArray[dim.position] = dim.members[dimOrMember[1]].position
            } else {
                throw Res.getRuntimeException(Res.OverrideDataException_1, dimOrMember)
            }
        }

        // The unit count passed here includes duplicate dimensions.
        return OverrideMultiData(dims, overrideArray, dimMembers.size)
    }
}
