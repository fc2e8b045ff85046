/*
 * Wraps one metadata redo record and replays it against an OlapWorkspace. The record is a header
 * plus a buffer holding a JSON command. The sign of the header cubeId routes replay. A negative
 * value marks an OLAP-level cube creation whose real id is its bitwise inverse. A positive value
 * names the cube whose workspace runs the command. The command text is decoded once and cached,
 * and pieces of one command can be joined with consolidate first.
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

class DDLRecord(val head: RedoRecordHead, val body: ByteBuffer) : IDDLRecord {
    override val redoType: RedoType
        get() = head.type

    override val cubeId: Int
        get() = parseCubeId()

    /**
     * Zero fails the require. A negative value is decoded with inv(), which gives -id-1, so -6
     * yields 5 while 5 stays 5.
     */
    private fun parseCubeId(): Int {
        // 如果head中的cubeId 等于 0,则说明记录里没有这些值
        require(head.cubeId != 0)
        // 负数的cubeId按位取反得到实际的cubeId
        return if (head.cubeId < 0) head.cubeId.inv() else head.cubeId
    }

    override val tid: Long
        get() = head.tid

    override val isOlapLevel: Boolean get() {
        return parseDDlOlapLevel()
    }

    /**
     * A negative header id answers true without parsing. Otherwise the JSON is read, and only a
     * Cube create or drop command counts as OLAP level.
     */
    private fun parseDDlOlapLevel(): Boolean {
        if (head.cubeId < 0) {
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
            // True when the buffer reaches the declared length and the byte at index length-1 is
            // zero, e.g. length 5 holding "abcd" then 0.
            return body.limit() >= head.length && body[head.length - 1].toInt() == 0
        }

    override fun getDDLCommand(): String {
        require(head.type == RedoType.METADATA && body.capacity() >= head.length) { "解析DDL命令失败," + head.type + ":" + head.length + "," + body.capacity() }
        if (_ddlCommandStr == null) {
            // An ending zero byte is dropped, so length 5 gives "abcd". Otherwise the whole
            // backing array is used when it is exactly length bytes, or else only its first length
            // bytes. Decoding uses the platform default charset.
            _ddlCommandStr = if (isEofCommand) String(body.array().copyOf(head.length - 1)) else if (body.capacity() == head.length) String(body.array()) else String(body.array().copyOf(head.length))
        }
        return _ddlCommandStr!!
    }

    override fun replayDDL(olapWorkspace: OlapWorkspace) {
        if (head.cubeId < 0) {
            replayOlapDDL(olapWorkspace, cubeId)
        } else {
            val cubeWorkspace = olapWorkspace.getCubeWorkspaceByCubeId(cubeId)
            replayCubeDDL(olapWorkspace, cubeWorkspace)
        }
    }

    private fun replayOlapDDL(olap: OlapWorkspace, createCubeId: Int) {
        // getDDLCommand is outside the try, so its require failure is not wrapped. Parse and
        // execution errors are rethrown with the command text.
        val cmd = getDDLCommand()
        try {
            val command = JsonHelper.mapper.readValue(cmd, MetadataCommandInfo::class.java)
            val executor = CubeCreateMetadataCommand(command, olap, CommandContext(), createCubeId)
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
        } catch (ex: Exception) {
            throw Res.getRuntimeException("cube: " + cube.metadata.name + "(" + cube.cubeId + "): 重做DDL redo日志出错, 命令为: " + cmd, ex)
        }
    }

    override fun isEofDDL(): Boolean {
        return isEofCommand
    }

    /**
     * The argument is the earlier piece. Its buffer is cleared so its full capacity is copied
     * first, then this buffer's remaining bytes follow. The new header keeps the earlier cubeId
     * and tid, with length equal to the combined capacity, e.g. 100 + 40 = 140.
     */
    override fun consolidate(record: IRedoRecord): IDDLRecord {
        require(record is IDDLRecord)
        val prevRecord = record as DDLRecord
        val conBody = ByteBuffer.allocate(prevRecord.body.capacity() + body.capacity())
        prevRecord.body.clear()
        conBody.put(prevRecord.body)
        conBody.put(body)
        val ddlRecordHead = RedoRecordHead(RedoType.METADATA, conBody.capacity(), prevRecord.head.cubeId, prevRecord.head.tid)
        return DDLRecord(ddlRecordHead, conBody)
    }

    override fun toString(): String {
        val str = StringBuilder()
        // Uses the decoded cubeId getter, so a header id of 0 makes toString throw.
        str.append("cubeID: ").append(cubeId).append(", tid: ").append(head.tid).append(", ").append(getDDLCommand()).append("\n")
        return str.toString()
    }
}
