/*
 * 替身(stand-in)：旧版 OLAP 服务的立方体工厂。旧版服务不在本代码库中，不重建；
 * 本类只读取旧版立方体目录的 cube.json(维度、成员、度量、分区)并交出其元数据，不带数据。
 * 旧版本(fileVersion < 5)的备份只有旧版服务能恢复。
 */
package kd.bos.olapServer.tools

import java.io.DataInputStream
import kd.bos.olapServer.dataAdapter.ICubeFactory
import kd.bos.olapServer.dataAdapter.ICubeReadAdapter
import kd.bos.olapServer.dataAdapter.IMetadataReader
import kd.bos.olapServer.dataAdapter.IPartitionReadAdapter
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.xObjectStorages.IntKeyValue
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class CubeFactory : ICubeFactory {

    override fun openCubeReadAdapter(path: String): ICubeReadAdapter {
        val builder = JsonHelper.mapper.readValue(Paths.get(path, "cube.json").toFile(), CubeBuilder::class.java)
        val storage = RecordingStorage()
        XObjectSession(storage).apply { this.addObjectOnCreate(builder.x) }.save()
        return CubeReadAdapter(storage.values)
    }

    override fun recovery(fileVersion: Int, cubeName: String, rootPath: String, inputStream: DataInputStream) {
        throw Res.getNotSupportedException(Res.CubeRecoveryException_7)
    }

    private class CubeReadAdapter(private val values: List<Triple<Int, Int, Any>>) : ICubeReadAdapter {
        override val metadataReader: IMetadataReader
            get() = MetadataReader(values.iterator())

        override val partitionReadAdapters: Iterator<IPartitionReadAdapter>
            get() = emptyList<IPartitionReadAdapter>().iterator()

        override fun close() {}
    }

    private class MetadataReader(private val itr: Iterator<Triple<Int, Int, Any>>) : IMetadataReader {
        private var _current: Triple<Int, Int, Any>? = null

        override fun next(): Boolean {
            _current = if (itr.hasNext()) itr.next() else null
            return _current != null
        }

        override val objectId: Int get() = _current!!.first
        override val fieldId: Int get() = _current!!.second
        override val value: Any? get() = _current!!.third

        override fun close() {}
    }

    /**
     * 只记录插入的 (objectId, fieldId, value)，布局同 XFileStorage：对象 id 从 0 递增，特殊 id 从 -3 递减，自定义字段 id 从 10001 递增
     */
    private class RecordingStorage : XObjectStorage() {
        val values = ArrayList<Triple<Int, Int, Any>>()
        private val _fields = ArrayList<IntKeyValue<String>>()
        private var _lastObjectId = 0
        private var _lastSpecialId = -3
        private var _lastCustomFieldId = 10001

        override fun <R> executeTransaction(action: () -> R): R = action()

        override fun getAllRootObjects(): Collection<IntKeyValue<String>> = emptyList()

        override fun tryGetObjectId(name: String): Int = -1

        @Suppress("OverridingDeprecatedMember")
        override fun insertRootObject(name: String): Int = throw NotSupportedException()

        override fun batchInsertRootObjects(list: Iterable<IntKeyValue<String>>) {
            for ((rootObjectId, rootObjectName) in list) {
                val metaObjId = _lastSpecialId--
                insertFieldValue(metaObjId, XFileStorage.XRootObject_RootObjectId_Field.id, rootObjectId)
                insertFieldValue(metaObjId, XFileStorage.XRootObject_RootObjectName_Field.id, rootObjectName)
                insertFieldValue(XFileStorage.XMeta_XRootObject_id, XFileStorage.XMeta_XRootObjects_Field.id, metaObjId)
            }
        }

        override fun removeRootObjects(names: Iterable<String>) = throw NotSupportedException()

        override val allFields: List<IntKeyValue<String>> get() = _fields

        override fun createFieldIntRange(count: Int): IntProgression = (_lastCustomFieldId until _lastCustomFieldId + count).also { _lastCustomFieldId += count }

        override fun insertField(name: String): Int {
            val fieldId = _lastCustomFieldId++
            val metaObjId = _lastSpecialId--
            insertFieldValue(metaObjId, XFileStorage.XField_FieldId_Field.id, fieldId)
            insertFieldValue(metaObjId, XFileStorage.XField_FieldName_Field.id, name)
            insertFieldValue(XFileStorage.XMeta_XRootObject_id, XFileStorage.XMeta_Fields_Field.id, metaObjId)
            _fields.add(IntKeyValue(fieldId, name))
            return fieldId
        }

        override fun removeObjects(ids: Iterable<Int>) = throw NotSupportedException()

        override fun createObjectIntRange(count: Int): IntProgression = (_lastObjectId until _lastObjectId + count).also { _lastObjectId += count }

        override fun getFieldValues(objectId: Int): List<IntKeyValue<Any>> = throw NotSupportedException()

        override fun getAllFieldValues(): Map<Int, List<IntKeyValue<Any>>> = throw NotSupportedException()

        override fun insertFieldValue(objectId: Int, fieldId: Int, value: Any) {
            values.add(Triple(objectId, fieldId, value))
        }

        override fun removeFieldValues(objectId: Int, fieldId: Int) = throw NotSupportedException()

        override fun updateValue(objectId: Int, fieldId: Int, value: Any): Int = throw NotSupportedException()

        override fun flush() {}

        override fun close() {}
    }
}
