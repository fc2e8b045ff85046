/*
 * Rebuilds a cube that must not exist yet. If a snapshot stream is given, RecoveryCommandExecutor
 * restores it first, and the sequence log is replayed from the transaction after the last
 * committed one. CommandIterator turns log lines into numbered commands; a save command takes the
 * data lines that follow it. Each command goes to FaultToleranceCustomer by its id, and executeCmd
 * dispatches it by command type.
 */
package kd.bos.olapServer2.backup

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.InputStream
import java.io.StringReader

import kd.bos.olapServer2.backup.sequenceLog.FaultToleranceCustomer
import kd.bos.olapServer2.backup.sequenceLog.SeqLogDirectoryEntry
import kd.bos.olapServer2.backup.sequenceLog.SeqLogSetting
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.performanceStatistics.CommandContext
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SaveCommandExecutor
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

internal class RecoveryMixTransactionLog(
    private val olapWorkspace: OlapWorkspace,
    private val cubeName: String,
    private val rootPath: String,
    private val inputStream: InputStream?,
    private val logRootPath: String,
    private val logPrefix: String = "commands",
    private val logSuffix: String = ".log",
    private val logZSuffix: String = ".logz"
) {
    fun rebuildCube() {
        if (olapWorkspace.tryGet(cubeName) != null) {
            throw RuntimeException("已存在数据库$cubeName")
        }

        // For example, if the snapshot's last committed transaction is 41, the log is read from
        // 42. Without a snapshot, replay starts at 1.
        val startVersion: Long = if (inputStream != null) {
            inputStream.use {
                val executor = RecoveryCommandExecutor(olapWorkspace,
                    RecoveryCommandInfo(cubeName, DirectFile()),
                    cubeName,
                    rootPath,
                    DataInputStream(inputStream), olapWorkspace.assignNextId())

                executor.run()
            }

            val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
            val startVersion = cubeWorkspace.transactionManager.lastCommittedTransactionId + 1

            if (startVersion < 1) {
                throw Res.getRuntimeException(Res.RecoveryMixTransactionLogException_4, startVersion)
            }

            startVersion
        } else 1L

        val logWatcher = SeqLogDirectoryEntry(SeqLogSetting(logRootPath, logPrefix), logSuffix, logZSuffix)
        val logReader = logWatcher.read(startVersion)

        logReader.use {
            rebuildCubeByLog(cubeName, CommandIterator(logReader), startVersion)
        }
    }

    private fun rebuildCubeByLog(cubeName: String, transactionItr: CommandIterator, startVersion: Long) {
        // The cube is looked up again for each element because a replayed create command can bring
        // it into existence partway through the log.
        val customer = FaultToleranceCustomer<CommandElem>(10, startVersion) { _, ele ->
            val cubeWorkspace = olapWorkspace.tryGet(cubeName)
            executeCmd(olapWorkspace, cubeWorkspace, ele.command, ele.saveData)
        }

        while (transactionItr.hasNext()) {
            val elem = transactionItr.next()

            customer.deal(elem.id, elem)
        }
        // Called after the iterator is exhausted so that anything the customer still holds gets
        // processed.
        customer.flush()
    }

    private fun executeCmd(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, command: CommandInfo, value: String?) {
        if (command is MetadataCommandInfo) {
            if (command.metadataType == MetadataTypes.Cube && command.action == CommandTypes.create) {
                // Cube creation needs a freshly assigned id. Every other metadata action runs
                // against the existing cube name.
                CubeCreateMetadataCommand(command, olapWorkspace, CommandContext(), olapWorkspace.assignNextId()).execute()
            } else {
                MetadataCommandExecutor(command, olapWorkspace, cubeName).run()
            }
        } else if (command is ComputingCommandInfo) {
            // A computing command requires the cube to exist already; a null workspace fails here.
            ComputingCommandExecutor(command, olapWorkspace, cubeWorkspace!!).run()
        } else if (command is SaveCommandInfo) {
            if (value == null) {
                throw Res.getRuntimeException(Res.RecoveryMixTransactionLogException_1)
            }

            // The workspace is fetched by name here rather than taken from the parameter.
            val cubeWorkspace2 = olapWorkspace.getCubeWorkspace(cubeName)

            BufferedReader(StringReader(value)).use {
                SaveCommandExecutor(cubeWorkspace2, command, it).write()
            }
        } else {
            throw Res.getRuntimeException(Res.RecoveryMixTransactionLogException_2, command)
        }
    }

    private data class CommandElem(val id: Long,
                           val command: CommandInfo,
                           val saveData: String?)

    /**
     * hasNext does the reading and parsing, and next only returns the last parsed element. Call
     * hasNext exactly once before each next, or elements get skipped or repeated.
     */
    private class CommandIterator(val inputStream: Iterator<String>) : Iterator<CommandElem> {
        private var elem: CommandElem? = null

        override fun hasNext(): Boolean {
            while (inputStream.hasNext()) {
                val line = inputStream.next()
                // Blank lines between commands are skipped.
                if (line.isNotBlank()) {
                    try {
                        val temp = SeqLogSetting.parseLogLine(line)
                        val commandId = temp.first
                        val command = JsonHelper.mapper.readValue(temp.second, CommandInfo::class.java)

                        elem = CommandElem(commandId,
                            command,
                            if (command is SaveCommandInfo) readSaveValue() else null)

                        return true
                    } catch (e: RuntimeException) {
                        // The offending raw line is appended to the message to locate the bad
                        // entry.
                        throw Res.getRuntimeException(Res.RecoveryMixTransactionLogException_3, e, "${e.message}:${line}")
                    }
                }
            }
            return false
        }

        override fun next(): CommandElem {
            // Fails if hasNext has never found an element.
            return elem ?: throw Res.getRuntimeException(Res.CommonException_9)
        }

        /**
         * Collects lines up to the first blank line or the end of input, each followed by a line
         * separator. For example, the lines "a", "b", "" give "a", newline, "b", newline.
         */
        private fun readSaveValue(): String {
            val dataValues = StringBuilder()

            while (inputStream.hasNext()) {
                val line = inputStream.next()

                if (line.isNullOrBlank()) {
                    break;
                } else {
                    dataValues.appendln(line)
                }
            }

            return dataValues.toString()
        }
    }
}
