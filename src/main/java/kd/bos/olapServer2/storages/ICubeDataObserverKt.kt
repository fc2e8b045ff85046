/*
 * Adds two nullable observers. A null side yields the other unchanged, and two non-null observers
 * are wrapped in one CombinedCubeDataObserver.
 */
@file:JvmName("ICubeDataObserverKt")

package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.CombinedCubeDataObserver

internal operator fun ICubeDataObserver?.plus(b: ICubeDataObserver?): ICubeDataObserver? {
    return when {
        this == null -> b
        b == null -> this
        else -> CombinedCubeDataObserver(this, b)
    }
}
