/*
 * Forwards every ICubeDataObserver event to two observers with the same arguments, a before b, so
 * if a throws, b never receives that event. Nest instances to combine more than two observers.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.storages.ICubeDataObserver

/**
 * 组合两个观察者：每个通知先发给 a，再发给 b
 */
internal class CombinedCubeDataObserver(private val a: ICubeDataObserver, private val b: ICubeDataObserver) : ICubeDataObserver {
    override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
        a.onAdded(key, value)
        b.onAdded(key, value)
    }

    override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
        a.onUpdated(key, value)
        b.onUpdated(key, value)
    }

    override fun onForcePartition() {
        a.onForcePartition()
        b.onForcePartition()
    }

    override fun onFlush() {
        a.onFlush()
        b.onFlush()
    }
}
