/*
 * Collects data observers that handlers register while an input row writer is being created, and
 * combines them into one observer.
 */
package kd.bos.olapServer2.storages.plugins

import java.util.ArrayList

import kd.bos.olapServer2.storages.ICubeDataObserver
import kd.bos.olapServer2.storages.ICubeDataObserverContext
import kd.bos.olapServer2.storages.plus

class InputRowWriterCreatingEventArgs(val dataObserverContext: ICubeDataObserverContext) {
    private val _dataObservers = ArrayList<ICubeDataObserver>(4)

    fun registerObserver(dataObserver: ICubeDataObserver) {
        _dataObservers.add(dataObserver)
    }

    internal fun createCubeDataObserver(): ICubeDataObserver? {
        return if (_dataObservers.isNotEmpty()) {
            // Folds with the plus operator starting from null, so observers a and b give (null +
            // a) + b; with none registered the result is null.
            _dataObservers.fold<ICubeDataObserver, ICubeDataObserver?>(null) { acc, cubeDataObserver ->
                acc + cubeDataObserver
            }
        } else {
            null
        }
    }
}
