/*
 * Writes metadata entries into an object dictionary backed by a file buffer at the given path. It
 * tracks the extreme ids seen so that flush can widen the dictionary's id ranges before
 * persisting. Callers write, then flush, then close. Close releases the buffer provider and only
 * then runs the update callback.
 */
package kd.bos.olapServer2.storages.writers

import kd.bos.olapServer.dataAdapter.IMetadataWriter
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IntArrayOutputStream
import kd.bos.olapServer2.memoryMappedFiles.xObjects.XObjectDictionary

class MetadataWriter(path : String,private val onMetadataUpdate: () -> Unit) : IMetadataWriter {
    override val type: String
        get() = "Metadata Writer"

    private val provider = DefaultByteBufferProvider(path)

    private val dict = XObjectDictionary.create(provider, false)

    /**
     * These fields start at the baselines that flush subtracts from, so a writer with no writes
     * produces zero adjustments.
     */
    private var _lastObjectId = -1
    private var _lastSpecialId = -2
    private var _lastCustomFieldId = 10000

    override fun write(objectId: Int, fieldId: Int, value: Any?) {
        updateLastId(objectId, fieldId)

        // Int arrays are wrapped in a stream before storage; other values are stored as they are.
        if (value is IntArray){
            dict.add(objectId, fieldId, IntArrayOutputStream(value))
        }else{
            dict.add(objectId, fieldId, value)
        }
    }

    private fun updateLastId(objectId : Int, fieldId : Int){
        if (objectId > _lastObjectId){
            _lastObjectId = objectId
        }else if (objectId < _lastSpecialId){
            _lastSpecialId = objectId
        }

        if (fieldId > _lastCustomFieldId){
            _lastCustomFieldId = fieldId
        }
    }

    override fun flush() {
        // 调整objectId读取范围
        dict.incrementXObjectId(_lastObjectId - -1)
        dict.decrementSpecialId(-2 - _lastSpecialId)
        dict.incrementFieldId(_lastCustomFieldId - 10000)

        // 将dict内存刷到文件
        dict.flush()
    }

    override fun close() {
        provider.close()
        onMetadataUpdate()
    }
}
