package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.tools.JsonHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * 命令以 JSON 传入（以及写入日志、发往从节点后再读回），按 type 读成对应的 CommandInfo
 */
class CommandInfoJsonTest {

    private fun read(json: String): CommandInfo = JsonHelper.mapper.readValue(json, CommandInfo::class.java)

    @Test
    fun readsMetadataCommandWithItsMembersAndFactors() {
        val command = read(
            """
            {"type":"updateMetadata.v1","action":"create","metadataType":"Member",
             "name":"","ownerUniqueName":"Sales.Account",
             "properties":{"allowNull":"true"},
             "items":[
               {"type":"member.v1","name":"Profit","properties":{"storageType":"dynamicCalc"},
                "factors":[{"type":"aggFactor.v1","id":"f0","name":"Income"},
                           {"type":"aggFactor.v1","id":"f1","name":"Cost","aggOperator":"SUBTRACT"}]},
               {"type":"member.v1","name":"Income"}]}
            """
        )

        assertTrue(command is MetadataCommandInfo)
        command as MetadataCommandInfo
        assertEquals(CommandTypes.create, command.action)
        assertEquals(MetadataTypes.Member, command.metadataType)
        assertEquals("Sales.Account", command.ownerUniqueName)
        assertTrue(command.allowNull)
        assertEquals("", command.defaultMemberName)

        assertEquals(2, command.items.size)
        val profit = command.items[0] as MemberMetadataItem
        assertEquals("Profit", profit.name)
        assertEquals(MemberStorageTypes.DynamicCalc, profit.storageType)
        val factors = profit.factorsResult!!
        assertEquals(listOf("f0" to "Income", "f1" to "Cost"), factors.map { it.id to it.name })
        assertEquals(listOf(AggOperators.PLUS, AggOperators.SUBTRACT), factors.map { it.aggOperator })

        val income = command.items[1] as MemberMetadataItem
        assertEquals(MemberStorageTypes.Stored, income.storageType)
        assertEquals(null, income.factorsResult)
    }

    @Test
    fun readsSaveCommandByVersionAndReadsBackWhatItWrites() {
        val json = """
            {"type":"save.v1","dimensions":["Account","Period"],"measures":["Amount"],
             "fixedDimensions":[{"name":"Year","value":"2024"}],
             "isIncrement":true,"disallowInvalidData":true}
            """
        val command = read(json)

        assertTrue(command is SaveCommandInfoV1)
        command as SaveCommandInfo
        assertEquals(listOf("Account", "Period"), command.dimensions)
        assertEquals(listOf("Amount"), command.measures)
        assertEquals(listOf("Year" to "2024"), command.fixedDimensions.map { it.name to it.value })
        assertTrue(command.isIncrement)
        assertTrue(command.disallowInvalidData)
        assertFalse(command.disallowDynamicData)

        // 日志与复制发送的是 toString() 写出的 JSON
        val back = read(command.toString())
        assertTrue(back is SaveCommandInfoV1)
        back as SaveCommandInfo
        assertEquals(command.dimensions, back.dimensions)
        assertEquals(command.measures, back.measures)
        assertEquals(listOf("Year" to "2024"), back.fixedDimensions.map { it.name to it.value })
        assertTrue(back.isIncrement)
        assertTrue(back.disallowInvalidData)

        assertTrue(read("""{"type":"save.v3","dimensions":[],"measures":["Amount"],"fixedDimensions":[]}""").javaClass == SaveCommandInfo::class.java)
    }
}
