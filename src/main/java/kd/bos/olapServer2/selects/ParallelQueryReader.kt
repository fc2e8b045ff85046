/*
 * Merges rows from a main reader and from extra worker readers, all created by the same query
 * session, into one reader. The constructor pushes a SelectWorkerStater onto OlapContext, and its
 * createWorker callback hands out readerJob. Each job copies its rows into arrays on a bounded
 * queue and ends with EndFlag. next reads the main reader alone until a worker exists, then mixes
 * queued arrays with main reader rows. The proxy fields read _queueValues when it holds an array,
 * else the main reader, and close pops the stater and waits for workers.
 */
package kd.bos.olapServer2.selects

import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.max

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.DefaultWorkerCount
import kd.bos.olapServer2.metadata.Dimension

/**
 * 并行的查询读取器
 */
internal class ParallelQueryReader(
    private val querySession: IQuerySession,
    private val maxWorkerCount : Int = DefaultWorkerCount - 1) : IQueryReader {

    /**
     * Context of the constructing thread; each worker job runs in a new context built from it.
     */
    private val mainOlapContext: OlapContext? = OlapContext.currentContext
    private val _mainReader: IQueryReader
    private val _fields: ISelectFieldCollection
    private var _queueValues : Array<Any?>? = null
    private val _workerStater : SelectWorkerStater
    internal val _valuesQueue : LinkedBlockingQueue<Any>

    init {
        require(maxWorkerCount >= 0)
        _workerStater = SelectWorkerStater(::createWorker)
        // Pushed before the main reader is created; the catch pops it again if setup fails, since
        // close will then never run.
        OlapContext.push(_workerStater)
        try{
            _mainReader = querySession.createReader()
            _fields = SelectFieldCollection().apply {
                _mainReader.selectFields.forEachIndexed { i, selectField ->
                    val field2 = when (selectField) {
                        is IDimensionSelectField -> DimensionSelectField2(selectField, i)
                        is IMeasureSelectField -> MeasureSelectField2(selectField, i)
                        is IRowIndexSelectField -> RowIndexSelectField2(selectField, i)
                        else -> throw NotSupportedException("not support $selectField ${selectField::class.java}")
                    }
                    add(field2)
                }
            }
            // Capacity is at least two workers' worth: maxWorkerCount 0 gives 8192 slots and 3
            // gives 12288; a full queue blocks workers in put.
            _valuesQueue = LinkedBlockingQueue(max(maxWorkerCount,2)*4096)
        }
        catch (ex: Throwable) {
            OlapContext.pop(_workerStater)
            throw ex
        }
    }

    private var _workerCount: Int = 0

    @Volatile
    private var _endWorkerCount : Int = 0
    private var _isMainReaderEnd : Boolean = false

    private fun createWorker() : (()->Unit)? {
        // Jobs are handed out only below maxWorkerCount, while no worker has finished and the main
        // reader has rows; isEOF later waits for one EndFlag per counted job.
        if(_workerCount< maxWorkerCount && _endWorkerCount==0 && !_isMainReaderEnd) {
            _workerCount++
            return ::readerJob
        }
        return null
    }

    override val selectFields: ISelectFieldCollection get() = _fields

    private fun readerJob() {
        // A job that starts after reading is done still puts EndFlag, so EndFlags match
        // _workerCount.
        if(_isMainReaderEnd || _endWorkerCount>0) {
            _valuesQueue.put(EndFlag)
            return
        }
        val reader = try {
            querySession.createReader()
        } catch (ex: Throwable) {
            _valuesQueue.put(EndFlag)
            throw ex
        }
        OlapContext.newContext(mainOlapContext, {
            val fields = reader.selectFields
            val cancelToken = CancellableToken.continueToken
            while (cancelToken.canContinue() && reader.next()) {
                // Values are stored by field position, which is the index each proxy field reads.
                val values: Array<Any?> = arrayOfNulls(fields.count)
                for (i in 0 until fields.count)
                    values[i] = fields[i].getCurrentValue()

                _valuesQueue.put(values)
            }
        }, { ex ->
            val controller: ICancellable? = OlapContext.tryGetContext(ICancellable::class.java)
            // Failure cancels the controller found in context, if any; the last block always puts
            // EndFlag and closes the reader.
            controller?.cancel(ex)
        }, {
            _valuesQueue.put(EndFlag)
            reader.close()
        })
    }

    private object EndFlag

    override fun next(): Boolean {
        // With no workers and the main reader at its end, nextForParallel finds EOF at once.
        if(_workerCount==0) {
            if (_mainReader.next()) return true
            else _isMainReaderEnd = true
        }
        return nextForParallel();
    }

    private fun nextForParallel(): Boolean {
        while(true) {
            if(isEOF())
                return false

            // While the main reader has rows, poll does not wait, so an empty queue falls through
            // to the main reader; afterwards each round waits up to 1 ms.
            val values = if (_isMainReaderEnd) {
                _valuesQueue.poll(1, TimeUnit.MILLISECONDS)
            } else {
                _valuesQueue.poll()
            }

            if (values is Array<*>) {
                _queueValues = values as Array<Any?>
                return true
            }
            else if (values === EndFlag) {
                _endWorkerCount++
                continue
            }
            else if(values!=null) {
                throw NotSupportedException("not support data $values")
            }
            if(!_isMainReaderEnd){
                if(_mainReader.next()) {
                    // Null sends the proxy fields back to the main reader's current row.
                    _queueValues = null
                    return true
                }
                _isMainReaderEnd = true
            }
        }
    }

    private fun isEOF() : Boolean{
        return _isMainReaderEnd && _endWorkerCount>= _workerCount
    }

    override fun close() {
        OlapContext.pop(_workerStater)
        _mainReader.close()
        // Running workers are cancelled and the queue emptied, freeing space for any worker
        // blocked in put, before waiting for them.
        if(_endWorkerCount<_workerCount){
            OlapContext.tryGetContext(ICancellable::class.java)
                ?.cancel(CancellationException("LockedQueryReader.close"))
            _valuesQueue.clear()
        }
        _workerStater.waitWorkers()
    }

    private inner class DimensionSelectField2(val proxy: IDimensionSelectField, val index: Int) : IDimensionSelectField {
        override val dimension: Dimension get() = proxy.dimension
        /**
         * Queued value if a queued row is current, else the main reader's; the other two proxies
         * follow the same rule.
         */
        override val current: Int get() = _queueValues?.let { it[index] as Int } ?: proxy.current
        override val name: String get() = proxy.name
    }

    private inner class MeasureSelectField2(val proxy: IMeasureSelectField, val index: Int) : IMeasureSelectField{

        override val name: String get() = proxy.name

        override val current: Any? get() {
            val values = _queueValues
            return if (values == null) proxy.current else values[index]
        }
    }

    private inner class RowIndexSelectField2(val proxy: IRowIndexSelectField, val index: Int) : IRowIndexSelectField {
        override val current: Long get() = _queueValues?.let { it[index] as Long } ?: proxy.current
        override val name: String get() = proxy.name
    }

    val otherWorkerCount : Int get() = _workerCount
}
