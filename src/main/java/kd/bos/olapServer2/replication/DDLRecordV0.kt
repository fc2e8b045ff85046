/*
 * Wraps one metadata redo record and replays it against an OlapWorkspace. The record is a header
 * plus a buffer holding a JSON command. A header cubeId of 0 marks an OLAP-level cube creation,
 * whose new id comes from the command's "id" property. Any other value names the cube whose
 * workspace runs the command. The decoded command text is cached, and pieces of one command can be
 * merged with consolidate before it is read.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.performanceStatistics.CommandContext
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class DDLRecordV0(val head: RedoRecordHead, val body: ByteBuffer) : IDDLRecord {
    override val redoType: RedoType
        get() = head.type

    /**
     * Returned exactly as stored, with no sign decoding, so 0 is a legal value here.
     */
    override val cubeId: Int
        get() = head.cubeId

    override val tid: Long
        get() = head.tid

    override val isOlapLevel: Boolean get() {
        return parseDDlOlapLevel()
    }

    private fun parseDDlOlapLevel(): Boolean {
        // A zero header id answers true without parsing. Otherwise only a Cube create or drop
        // command counts as OLAP level.
        if (head.cubeId == 0) {
            return true
        }

        val commandStr = getDDLCommand()
        val command = JsonHelper.mapper.readValue(commandStr, MetadataCommandInfo::class.java)
        return command.metadataType == MetadataTypes.Cube && (command.action == CommandTypes.create || command.action == CommandTypes.drop)
    }

    private var _ddlCommandStr: String? = null
    private val isEofCommand: Boolean
        get() {
            require(head.type == RedoType.METADATA)
            // The command ends in this record when the buffer reaches the declared length and the
            // byte at index length-1 is zero.
            return body.limit() >= head.length && body[head.length - 1].toInt() == 0
        }

    override fun getDDLCommand(): String {
        require(head.type == RedoType.METADATA && body.capacity() >= head.length) { "解析DDL命令失败," + head.type + ":" + head.length + "," + body.capacity() }
        if (_ddlCommandStr == null) {
            // An ending zero byte is dropped. Otherwise the whole backing array is used when it is
            // exactly length bytes, or else its first length bytes. Decoding uses the platform
            // default charset.
            _ddlCommandStr = if (isEofCommand) String(body.array().copyOf(head.length - 1)) else if (body.capacity() == head.length) String(body.array()) else String(body.array().copyOf(head.length))
        }
        return _ddlCommandStr!!
    }

    override fun replayDDL(olapWorkspace: OlapWorkspace) {
        if (cubeId == 0) {
            replayOlapDDL(olapWorkspace)
        } else {
            val cubeWorkspace = olapWorkspace.getCubeWorkspaceByCubeId(cubeId)
            replayCubeDDL(olapWorkspace, cubeWorkspace)
        }
    }

    private fun replayOlapDDL(olap: OlapWorkspace) {
        val cmd = getDDLCommand()
        try {
            val command = JsonHelper.mapper.readValue(cmd, MetadataCommandInfo::class.java)
            // The new cube's id is taken from the command's "id" property and converted with
            // toInt. A failed conversion is caught below and rethrown with the command text.
            val id = command.properties["id"]
            val executor = CubeCreateMetadataCommand(command, olap, CommandContext(), id.toInt())
            executor.execute()
        } catch (ex: Exception) {
            throw Res.getRuntimeException("olap 重做DDL redo日志出错, 命令为: $cmd", ex)
        }
    }

    private fun replayCubeDDL(olap: OlapWorkspace, cube: CubeWorkspace) {
        val cmd = getDDLCommand()
        try {
            val command = JsonHelper.mapper.readValue(cmd, MetadataCommandInfo::class.java)
            val executor = MetadataCommandExecutor(command, olap, cube)
            executor.run()
            // Success is logged only for cube-level replays, after the executor returns.
            OlapLogger.info { "cube: " + cube.metadata.name + "(" + cube.cubeId + "): 重做DDL redo日志成功, 命令为: " + cmd }
        } catch (ex: Exception) {
            throw Res.getRuntimeException("cube: " + cube.metadata.name + "(" + cube.cubeId + "): 重做DDL redo日志出错, 命令为: " + cmd, ex)
        }
    }

    override fun isEofDDL(): Boolean {
        return isEofCommand
    }

    override fun consolidate(record: IRedoRecord): IDDLRecord {
        // Only another DDLRecordV0 is accepted, so its head and body can be read without a cast.
        require(record is DDLRecordV0) { "current record must be DDLRecordV0" }
        val prevRecord = record
        // The earlier record's buffer is cleared so its whole capacity is copied, followed by this
        // buffer's remaining bytes. The header keeps the earlier cubeId and tid.
        val conBody = ByteBuffer.allocate(prevRecord.body.capacity() + body.capacity())
        prevRecord.body.clear()
        conBody.put(prevRecord.body)
        conBody.put(body)
        val ddlRecordHead = RedoRecordHead(RedoType.METADATA, conBody.capacity(), prevRecord.head.cubeId, prevRecord.head.tid)
        return DDLRecordV0(ddlRecordHead, conBody)
    }

    override fun toString(): String {
        val str = StringBuilder()
        // Prints the raw header id, so a value of 0 does not throw here.
        str.append("cubeID: ").append(head.cubeId).append(", tid: ").append(head.tid).append(", ").append(getDDLCommand()).append("\n")
        return str.toString()
    }
}
