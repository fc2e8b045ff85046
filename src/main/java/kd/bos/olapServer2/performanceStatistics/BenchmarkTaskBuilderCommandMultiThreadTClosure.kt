/*
 * Runs one benchmark thread in a new OlapContext based on olapContext: it builds the task for
 * index i, runs body on it and adds the returned throughput to the shared multiThroughout total.
 */
package kd.bos.olapServer2.performanceStatistics

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext

/**
 * The builder lock makes the null check and the set one step, so concurrent errors cannot replace
 * the first one stored.
 */
class BenchmarkTaskBuilderCommandMultiThreadTClosure<T>(private val olapContext: OlapContext?, private val createTask: (Int)->T, private val i: Int, private val body: (T)->Long, private val multiThroughout: AtomicLong, private val builder: BenchmarkTaskBuilder, private val exception: AtomicReference<Throwable?>): ()->Unit
{
    // the first error is kept; any error cancels the current context
    override fun invoke() { OlapContext.newContext(olapContext, fun(){ val task = createTask(i); val throughout = body(task); multiThroughout.addAndGet(throughout) }, fun(e: Throwable){ synchronized(builder){ if (exception.get() == null) exception.set(e) }; OlapContext.tryGetContext(ICancellable::class.java)?.cancel(e) }) }
}
