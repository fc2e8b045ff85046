/*
 * Describes the row an observer callback concerns: its cube, transaction, partition, row indexes
 * and key within the partition.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface ICubeDataObserverContext {
    val cubeId: Int
    val tid: Long
    val partitionId: Int
    val index: Long
    val globalIndex: Long
    val keyInPartition: IDimensionKeys
}
