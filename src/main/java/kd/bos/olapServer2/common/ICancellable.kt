/*
 * Describes a cancellable operation; cancel without arguments passes a CancellationException with
 * a resource-formatted message.
 */
package kd.bos.olapServer2.common

import java.util.concurrent.CancellationException

import kd.bos.olapServer2.tools.Res

interface ICancellable {

    val exception: Throwable?
    fun isCancel(): Boolean
    fun cancel(ex: Throwable)
    fun cancel() {
        cancel(CancellationException(Res.format(Res.CancelCommadException_1)))
    }
}
