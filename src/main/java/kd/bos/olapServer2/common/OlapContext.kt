/*
 * Keeps a per-thread linked stack of context objects, where each node points to the one below it.
 * push adds a node above the thread's current top, and pop steps back to its parent after an
 * identity check. tryGetContext searches from the top down for the first value of a requested
 * type. newContext installs a given node as the thread's top for one action, and withContext
 * brackets an action with push and pop.
 */
package kd.bos.olapServer2.common

/**
 * stackSize is the node's depth: 0 when pushed onto an empty thread, otherwise the parent's depth
 * plus one.
 */
class OlapContext private constructor(private val parent: OlapContext?,private val contextValue: Any,private val stackSize :Int ) {


    /**
     * The top node is checked first, so the most recently pushed assignable value wins; returns
     * null if no node matches.
     */
    private fun <T> tryGetContext(contextType: Class<T>): T? {
        var current: OlapContext? = this
        while (current != null) {
            val cv = current.contextValue;
            if (contextType.isAssignableFrom(cv.javaClass)) {
                @Suppress("UNCHECKED_CAST")
                return cv as T;
            }
            current = current.parent;
        }
        return null;
    }

    /**
     * Prints one "[depth]:value" line per node, top first, for use in error messages.
     */
    override fun toString(): String {
        var sb = StringBuilder();
        var current: OlapContext? = this;
        while (current != null) {
            var line="["+current.stackSize+"]:"+current.contextValue;
            sb.append(line).append('\n');
            current = current.parent;
        }
        return sb.toString();
    }

    companion object {
        /**
         * Holds each thread's top node; null means the thread has no context.
         */
        private val current = ThreadLocal<OlapContext?>();

        internal val currentContext:OlapContext?
            get() = current.get()

        /**
         * The finally block clears the thread's context to null rather than restoring what was
         * current before the call.
         */
        fun <R> newContext(parent:OlapContext?,action:()->R):R{
            try {
                current.set(parent)
                return action()
            }
            finally {
                current.set(null)
            }
        }

        /**
         * Any Throwable from action goes to catchAction, whose result is returned in place of
         * action's.
         */
        fun <R> newContext(parent:OlapContext?,action:()->R,catchAction:(Throwable)->R):R{
            try {
                current.set(parent)
                return action()
            }
            catch (ex:Throwable){
                return catchAction(ex)
            }
            finally {
                current.set(null)
            }
        }

        fun <R> newContext(parent:OlapContext?,action:()->R,catchAction:(Throwable)->R,finallyAction:()->Unit):R{
            try {
                current.set(parent)
                return action()
            }
            catch (ex:Throwable){
                return catchAction(ex)
            }
            finally {
                // The nested try makes sure the context is still cleared if finallyAction itself
                // throws.
                try{
                    finallyAction()
                }
                finally {
                    current.set(null)
                }
            }
        }

        fun <T> tryGetContext(contextType: Class<T>): T? {
            val context = current.get();
            return context?.tryGetContext(contextType);
        }


        fun push(context: Any) {
            val c = current.get();
            // For example, the first push on a thread gets depth 0, so depths 0 to 256 are allowed
            // and the 258th nested push throws.
            val stackSize = if (c == null) 0 else c.stackSize + 1;
            if (stackSize > 256) {
                throw RuntimeException("Context stack overflow error.(${stackSize}) \r\n${c}");
            }
            val newC = OlapContext(parent = c, contextValue=context,stackSize=stackSize);
            current.set(newC);
        }

        fun pop(context:Any) {
            val c = current.get();
            if (c != null) {
                // Identity, not equality: the caller must pass the same object it pushed. Pop on a
                // thread with no context does nothing.
                val i = context === c.contextValue;
                if(i==false){
                    throw IllegalArgumentException("内部异常，上下文处理不一致");
                }
                current.set(c.parent);
            }

        }

        inline fun withContext(context: Any, action:()->Unit) {
            try {
                push(context);
                action();
            }
            finally {
                pop(context);
            }
        }

        /**
         * finallyAction runs before pop, so it still sees this context on the stack.
         */
        inline fun <R> withContext(context: Any, action:()->R,finallyAction:()->Unit):R {
            try {
                push(context);
                return action();
            }
            finally {
                finallyAction();
                pop(context);
            }
        }
    }
}
