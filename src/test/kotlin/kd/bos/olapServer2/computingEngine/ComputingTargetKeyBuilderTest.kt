/*
 * Checks how ComputingTargetKeyBuilder turns one source row into the keys of the cells a
 * computation writes. It uses a three-dimension cube (Account, Period, Entity) and a Period
 * filter. OverrideDataParser builds the target member and the factors, and buildTargetKey yields
 * an iterator whose keys are copied into lists of member positions. The expected keys show that
 * the target replaces the main-dimension member. They also show that a dimension fixed by the
 * factor is expanded over the filtered members, and that other dimensions keep the row's member.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.AbstractIntArrayDimensionKeys
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.CubeBuilder

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ComputingTargetKeyBuilderTest {

    /**
     * repair is called before build, on a cube with 3 accounts, 3 periods, 2 entities and one
     * measure.
     */
    private fun createCube(): Cube {
        val builder = CubeBuilder()
        builder.name = "TargetKeyCube"
        for ((dimName, memberNames) in listOf(
                "Account" to listOf("A", "B", "C"),
                "Period" to listOf("P1", "P2", "P3"),
                "Entity" to listOf("E1", "E2"))) {
            val dimension = builder.dimensions.add(dimName)
            memberNames.forEach { dimension.members.add(it) }
        }
        builder.measures.add("Amount")
        builder.repair()
        return builder.build()
    }

    /**
     * Each current key is copied into a List<Int> as soon as it is read, so later calls to next
     * cannot change the result.
     */
    private fun keysOf(itr: IReferenceIterator<out IDimensionKeys>): List<List<Int>> {
        val result = ArrayList<List<Int>>()
        while (itr.next()) {
            result.add(itr.current.array.toList())
        }
        return result
    }

    @Test
    fun targetKeysTakeTargetMembersAndExpandDimensionsOnlyTheFactorFixes() {
        val cube = createCube()
        val dims = cube.dimensions
        // Account is the main dimension. So "A" means the Account member A, and the factor text
        // names both an Account member and a Period member.
        val parser = OverrideDataParser(cube, dims["Account"])
        val target = parser.getOrCreateOverrideData("A")
        val factor = parser.getOrCreateOverrideData("Account.B,Period.P1")
        val account = dims["Account"].members
        val period = dims["Period"].members
        val entity = dims["Entity"].members
        // 因子所在的行：B, P1, E2
        val row = object : AbstractIntArrayDimensionKeys(intArrayOf(account["B"].position, period["P1"].position, entity["E2"].position)) {}

        // Period 在计算范围内只有 P1、P3
        val filter = DimensionFilterCollection.from(dims, listOf(DimensionFilterItem("Period", mutableListOf("P1", "P3"))))
        // The factor fixes Period to P1, so Period is expanded over the filter's P1 and P3, giving
        // two keys. Account becomes the target A, and Entity keeps the row's E2.
        val keys = keysOf(ComputingTargetKeyBuilder(cube, filter).buildTargetKey(row, target, factor))

        assertEquals(listOf(
                listOf(account["A"].position, period["P1"].position, entity["E2"].position),
                listOf(account["A"].position, period["P3"].position, entity["E2"].position)), keys)

        // 因子与目标覆盖相同维度时只有一个目标
        val sameDimFactor = parser.getOrCreateOverrideData("B")
        // The factor B names only an Account member, so Period is not expanded and the single key
        // keeps the row's P1.
        assertEquals(listOf(listOf(account["A"].position, period["P1"].position, entity["E2"].position)),
                keysOf(ComputingTargetKeyBuilder(cube, filter).buildTargetKey(row, target, sameDimFactor)))
    }
}
