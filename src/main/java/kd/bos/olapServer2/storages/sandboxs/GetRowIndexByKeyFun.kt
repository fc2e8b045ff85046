/*
 * Functional interface that maps a set of dimension keys to a Long row index.
 */
package kd.bos.olapServer2.storages.sandboxs

import kd.bos.olapServer2.dataEntities.IDimensionKeys

fun interface GetRowIndexByKeyFun {
    operator fun invoke(key: IDimensionKeys): Long
}
