package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues

/**
 *  Callbacks for rows added or updated in the cube data
 */
interface ICubeDataObserver {
    fun onAdded(key: IDimensionKeys, value: IMeasureValues)
    fun onUpdated(key: IDimensionKeys, value: IMeasureValues)
    /**
     * These callbacks carry no row data, unlike onAdded and onUpdated.
     */
    fun onForcePartition()
    fun onFlush()
}
