package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext

/**
 * Passes a failure to the cancellable object in the current OlapContext, if there is one;
 * otherwise it does nothing.
 */
internal object OlapWorkspaceTotalRecoveryClosure1x1x2:  (Throwable) -> Unit{
    override fun invoke(ex: Throwable){
        OlapContext.tryGetContext(ICancellable::class.java)?.cancel(ex)
    }
}
