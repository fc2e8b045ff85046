/*
 * Defines the persistence contract that XObjectSession relies on: transactions, the root-name to
 * id mapping, field registration, id ranges for new objects, and value rows keyed by object id and
 * field id. open() returns the file-based XFileStorage for a path, read-only if requested.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import java.io.Closeable
import java.io.Flushable

import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage

abstract class XObjectStorage : Closeable, Flushable {
    abstract fun <R> executeTransaction(action: () -> R): R
    abstract fun getAllRootObjects(): Collection<IntKeyValue<String>>
    /**
     * The session treats any negative result as absent.
     */
    abstract fun tryGetObjectId(name: String): Int

    @Deprecated("应该先创建对象，再调用 batchInsertRootObjects")
    abstract fun insertRootObject(name: String): Int
    abstract fun batchInsertRootObjects(list: Iterable<IntKeyValue<String>>)
    abstract fun removeRootObjects(names: Iterable<String>)
    abstract val allFields: List<IntKeyValue<String>>
    abstract fun createFieldIntRange(count: Int): IntProgression
    abstract fun insertField(name: String): Int
    abstract fun removeObjects(ids: Iterable<Int>)
    /**
     * The session reads exactly count ids from the returned progression, in order.
     */
    abstract fun createObjectIntRange(count: Int): IntProgression
    abstract fun getFieldValues(objectId: Int): List<IntKeyValue<Any>>

    /// key: ObjectId, Value: IntKeyValue<Object>
    abstract fun getAllFieldValues(): Map<Int, List<IntKeyValue<Any>>>
    abstract fun insertFieldValue(objectId: Int, fieldId: Int, value: Any)
    abstract fun removeFieldValues(objectId: Int, fieldId: Int)
    abstract fun updateValue(objectId: Int, fieldId: Int, value: Any): Int
    /**
     * Each call gives a separate, empty session that holds its own object cache.
     */
    fun createSession(): XObjectSession {
        return XObjectSession(this)
    }

    companion object {
        @JvmStatic
        fun open(path: String, isReadonly: Boolean = false): XObjectStorage {
            return XFileStorage(path, isReadonly)
        }
    }
}
