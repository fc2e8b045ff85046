/*
 * Replays one cube up to a cutoff time in two passes while leaving out transactions still
 * uncommitted at that time. getUnCommitedTids reads the redo file once. It replays create, drop
 * and recovery records for the named cube, notes the latest create time and every cube id the cube
 * had, and collects tids whose last status seen is Active. replay then adds those tids to
 * ignoreTidSet and runs ReplayCube with the same cutoff, the create time and the latest cube id.
 */
package kd.bos.olapServer2.replication

import java.util.HashSet

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.TransactionStatus

internal class ReplayCubeCommitted(
        private val olapWorkspace: OlapWorkspace, private val LSNContext: SlaveLSNContext, private val redoPath: String,
        private val currentCubeId: Int , private val expectCubeName: String, private val time: Long,
        private val ignoreTidSet: HashSet<Long>, private val maxTid: Long = Long.MAX_VALUE) {

    /**
     * The first pass reads with a separate SlaveLSNContext built from the same next read and write
     * pages, while ReplayCube later gets the original object.
     */
    private val recordItr = RedoRecordReader(redoPath, SlaveLSNContext(LSNContext.nextReadPage, LSNContext.nextWritePage))
    private val unCommitedTidSet = HashSet<Long>()
    /**
     * Stays -1 until a create or recovery record is found; ReplayCube treats -1 as having no lower
     * time bound.
     */
    private var createTime = -1L
    /**
     * Stays -1 when no create or recovery is seen, and replay then falls back to currentCubeId.
     */
    private var cubeId = -1
    private var isDropped = false
    /**
     * Starts with the current id, so DML and status records filed under any earlier id of the same
     * cube are still tracked.
     */
    private var cubeIds = hashSetOf(currentCubeId)

    private fun getUnCommitedTids() {

        recordItr.use {
            while (recordItr.next()) {
                val recordWithPage = recordItr.current
                val page = recordWithPage.startPage
                when (page.version) {
                    0, 1 -> {
                    }
                    else ->
                        throw Res.getNotSupportedException("replay error,not support new page version.")
                }
                if (page.timestamp > time)
                    break
                val record = recordWithPage.record

                if(record.isOlapLevel){
                    if(record.redoType == RedoType.METADATA){
                        require(record is IDDLRecord)
                        val commandStr = record.getDDLCommand()
                        val command: MetadataCommandInfo = JsonHelper.mapper.readValue(commandStr, MetadataCommandInfo::class.java)
                        // Only cube metadata commands whose name matches expectCubeName, ignoring
                        // case, are considered.
                        if (!(command.name.equals(expectCubeName, ignoreCase = true))  || command.metadataType != MetadataTypes.Cube)
                            continue
                        if (command.action == CommandTypes.create){
                            record.replayDDL(olapWorkspace)
                            createTime = page.timestamp
                            // Version 0 pages take the new id from the command's "id" property;
                            // later versions read it from the record.
                            cubeId = if(page.version == 0)command.properties["id"].toInt() else record.cubeId
                            cubeIds.add(cubeId)
                        }else if(command.action == CommandTypes.drop){
                            record.replayDDL(olapWorkspace)
                            isDropped = true
                        }
                    } else if(record.redoType == RedoType.CubeRecover){
                        when(record){
                            is CubeRecoverRecord ->{
                                if (!expectCubeName.equals(record.cubeName, ignoreCase = true))
                                    continue
                                val recoveryFilesPath = RecoveryFiles.getOrCreatePath(redoPath)
                                record.recoveryCube(olapWorkspace, recoveryFilesPath, page.pageLSN)
                                createTime = page.timestamp
                                cubeId = record.cubeId
                                cubeIds.add(cubeId)
                            }
                            is CubeRecoverRecordV0 ->{
                                // An old-format recovery record throws only when it touches a
                                // known id of this cube or a drop was seen; otherwise it is
                                // ignored.
                                if(cubeIds.contains(record.cubeId) || isDropped){
                                    throw Res.getNotSupportedException("replay error,not support old version recovery record.")
                                }
                            }
                        }
                    }
                }else{
                    // Only pages of version 0 or 1 get this far, so records of unrelated cubes are
                    // always skipped here.
                    if ((page.version == 0 || page.version == 1) && !(cubeIds.contains(record.cubeId))) continue
                    // For example, tid 7 logged Active and then Committed ends up outside the set,
                    // while tid 8 logged only Active stays in it. Other statuses leave the set
                    // unchanged.
                    if (record is ITranStatusRecord) {
                        if (record.tranStatus == TransactionStatus.Active)
                            unCommitedTidSet.add(record.tid)
                        else if (record.tranStatus == TransactionStatus.Committed)
                            unCommitedTidSet.remove(record.tid)
                    }
                }
            }
        }
    }

    fun replay() {
        getUnCommitedTids()
        // The caller's ignoreTidSet is changed in place.
        ignoreTidSet.addAll(unCommitedTidSet)
        val realCubeId = if(cubeId != -1)cubeId else currentCubeId
        // The second pass starts from the original LSN context, so it reads the same records
        // again.
        ReplayCube(olapWorkspace, LSNContext, redoPath, realCubeId, expectCubeName, time, ignoreTidSet, createTime, maxTid).replay()
    }
}
