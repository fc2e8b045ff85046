/*
 * Produces IContinueToken checkers that long-running work polls through canContinue, which throws
 * once the work is cancelled or timed out. The ICancellable and IContinueToken come from
 * OlapContext: continueToken combines them, and withCancellable pushes a new Cancellable for the
 * body's duration when none is present. Cancellable keeps the first Throwable it receives, and the
 * checkers rethrow that Throwable.
 */
package kd.bos.olapServer2.common

import java.util.concurrent.CancellationException

import kd.bos.olapServer2.tools.Res

object CancellableToken {

    /**
     * Checks the cancellable on every call but asks the parent only when the countdown drops below
     * zero, then resets the countdown. With skippedCheckCycle at 1000, the counter runs from 1000
     * down to 0 over the first 1001 calls, so the parent is first asked on call 1002.
     */
    private class LazyToken(
        private val parent: IContinueToken,
        private val cancellable: ICancellable
    ): IContinueToken {

        private var _checkCount = skippedCheckCycle;

        override fun canContinue(): Boolean {
            if(cancellable.isCancel()) {
                throwException(cancellable);
            }
            if(_checkCount-- < 0) {
                _checkCount = skippedCheckCycle;
                return parent.canContinue();
            }
            return true;
        }

    }

    private object EmptyContinueToken : IContinueToken {
        override fun canContinue(): Boolean {
            return true;
        }
    }

    private class ContinueTokenProxy(private val parent: ICancellable) : IContinueToken {
        override fun canContinue(): Boolean {
            if(parent.isCancel()) {
                throwException(parent)
            }
            return true;
        }
    }

    /**
     * Gives a grace period in seconds after cancellation. The deadline starts at the first call
     * that sees the cancel, and only calls after the deadline throw. A negative timeOut leaves the
     * stamp at -1, so this token never throws.
     */
    private class LazyTokenProxy(private val timeOut: Long, private val cancellable: ICancellable) : IContinueToken {
        private var _timeOutStamp : Long = -1;

        override fun canContinue(): Boolean {
            if(cancellable.isCancel()) {
                if(_timeOutStamp < 0) {
                    _timeOutStamp = if(timeOut >= 0) System.nanoTime() + timeOut * 1_000_000_000 else -1;
                }
                if(_timeOutStamp >= 0 && System.nanoTime() >= _timeOutStamp) {
                    throwException(cancellable);
                }
            }
            return true;
        }
    }

    private class TimeoutToken(
        private val timeOut: Long,
        private val cancellable: ICancellable,
    ): IContinueToken {

        /**
         * Seconds are converted to nanoseconds. A timeOut of 0 or less gives -1, which disables
         * the check.
         */
        private var _timeOutStamp = if(timeOut > 0) System.nanoTime() + timeOut * 1_000_000_000 else -1;

        override fun canContinue(): Boolean {
            if(_timeOutStamp > 0 && System.nanoTime() > _timeOutStamp) {
                // Setting -2 makes later calls return true instead of throwing again.
                _timeOutStamp = -2;
                val ex = CancellationException(Res.format(Res.ComputingContextException_1, timeOut, ""))
                cancellable.cancel(ex);
                throw ex;
            }
            return true;
        }

    }

    private class Cancellable : ICancellable {

        private var _ex : Throwable? = null;

        /**
         * Only the first exception is kept, so tokens rethrow the original cause.
         */
        override fun cancel(ex: Throwable) {
            synchronized(this) {
                if(_ex == null) {
                    _ex = ex;
                }
            }
        }

        override val exception: Throwable?
            get() = _ex;

        override fun isCancel(): Boolean
        {
            return _ex != null;
        }

    }

    /**
     * If the context holds neither token, the result is an always-true token. If it holds both,
     * the result is a LazyToken, so the parent is only sampled.
     */
    val continueToken : IContinueToken
        get()
        {
            val current = OlapContext.tryGetContext(IContinueToken::class.java)
            val currentCancelToken = OlapContext.tryGetContext(ICancellable::class.java);

            return if(current == null) {
                if(currentCancelToken == null)
                    EmptyContinueToken;
                else currentCancelToken.toContinueToken();
            } else {
                if(currentCancelToken == null)
                    current
                else LazyToken(current, currentCancelToken);
            }
        }

    fun createCancellable() : ICancellable
    {
        return Cancellable();
    }

    fun ICancellable.toContinueToken() : IContinueToken
    {
        return ContinueTokenProxy(this);
    }

    fun ICancellable.withTimeout(timeout : Long = ComputingTimeOut) : IContinueToken
    {
        return TimeoutToken(timeout, this);
    }

    internal fun ICancellable.toLazyToken(timeout : Long = ComputingTimeOut) : IContinueToken
    {
        return LazyTokenProxy(timeout, this);
    }

    /**
     * Re-reads until the exception is non-null. After Int.MAX_VALUE reads, it throws a generic
     * CancellationException instead.
     */
    private fun throwException(cancellable: ICancellable): Nothing
    {
        var ex = cancellable.exception;
        var checkCount = 0;
        while(ex == null) {
            ex = cancellable.exception;
            if(++checkCount == Int.MAX_VALUE) {
                ex = CancellationException(Res.format(Res.CancelCommadException_1));
            }
        }
        throw ex;
    }

    /**
     * Read by LazyToken at construction and on each reset, so a change reaches existing tokens at
     * their next reset.
     */
    internal var skippedCheckCycle = 1000;

    /**
     * Reuses the context's cancellable or pushes a new one, which is popped in finally only by the
     * call that pushed it. A cancel recorded during body fails the call even if body returned
     * normally. Any throwable then cancels the token and goes to catchBody, whose result is
     * discarded, and it is rethrown wrapped in a RuntimeException.
     */
    inline fun <R> withCancellable(
        body: () -> R,
        noinline catchBody: ((Throwable) -> R)? = null,
        noinline finallyBody: (() -> Unit)? = null,
    ): R {
        val cancelToken : ICancellable;
        var myCt : ICancellable? = null;
        val ct = OlapContext.tryGetContext(ICancellable::class.java)
        if(ct == null) {
            myCt = CancellableToken.createCancellable();
            cancelToken = myCt;
            OlapContext.push(cancelToken);
        } else {
            cancelToken = ct;
        }
        try {
            val result = body();
            val ex = cancelToken.exception;
            if(ex != null) {
                throw ex;
            }
            return result;
        }catch (ex: Throwable) {
            cancelToken.cancel(ex);
            catchBody?.invoke(ex);
            throw RuntimeException(ex);
        }
        finally {
            if(myCt != null) {
                OlapContext.pop(myCt);
            }
            finallyBody?.invoke();
        }
    }

}
