/*
 * Turns the writer's data events into local redo records for one transaction, reading the cube,
 * partition, transaction id and row position from the observer context. The first reported insert
 * or non-empty update writes an Active status record, once only. Force-partition events merge the
 * log, and flush writes a Committed record and then syncs slaves.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsUndefined
import kd.bos.olapServer2.replication.LocalRedo
import kd.bos.olapServer2.transactions.TransactionStatus

class RedoCubeDataObserver(private var localRedo: LocalRedo, private val ctx: ICubeDataObserverContext) : ICubeDataObserver {
    private var hasAddTranActiveRecord = false
    private val cubeId: Int get() {
        return ctx.cubeId
    }
    private val partitionId: Int get() {
        return ctx.partitionId
    }
    private val tid: Long get() {
        return ctx.tid
    }

    /**
     * Inserts are logged with the key relative to its partition, taken from the context rather
     * than from the key argument.
     */
    override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
        if (!hasAddTranActiveRecord) {
            localRedo.addTranStatusRecord(tid, cubeId, TransactionStatus.Active)
            hasAddTranActiveRecord = true
        }
        localRedo.addInsertRecord(tid, cubeId, partitionId, ctx.keyInPartition, value)
    }

    override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
        if (!value.allValuesIsUndefined()) {
            if (!hasAddTranActiveRecord) {
                localRedo.addTranStatusRecord(tid, cubeId, TransactionStatus.Active)
                hasAddTranActiveRecord = true
            }
            // Updates are logged by the row's index from the context rather than by key.
            localRedo.addUpdateRecord(tid, cubeId, partitionId, ctx.index, value)
        }
    }

    override fun onForcePartition() {
        localRedo.forceMerge()
    }

    /**
     * Marks the transaction Committed in the redo log before syncing slaves.
     */
    override fun onFlush() {
        localRedo.addTranStatusRecord(tid, cubeId, TransactionStatus.Committed)
        localRedo.flushSyncSlaves()
    }
}
