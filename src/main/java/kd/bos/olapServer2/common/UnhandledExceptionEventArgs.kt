/*
 * Event data for an unhandled exception, published through one shared handler list. onError always
 * reports isTerminating as false and includes the caller's tag.
 */
package kd.bos.olapServer2.common

class UnhandledExceptionEventArgs constructor(val exceptionObject: Throwable, val isTerminating:Boolean,val tag:String):
    EventArgs() {
    companion object {
        val unhandledException = EventHandlerList<Any, UnhandledExceptionEventArgs>();

        internal fun onError(sender: Any, ex: Throwable, tag: String) {
            unhandledException.invoke(sender, UnhandledExceptionEventArgs(ex, false, tag));
        }
    }
}
