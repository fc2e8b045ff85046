/*
 * Provides buffer resources backed by memory-mapped files in one directory. create wraps a
 * MappedFile in a MappedFileResource and records it in a list guarded by that list's own lock.
 * This lets delete close every mapping of a file before removing it, and lets close shut them all.
 * A resource must be opened with its header layout first: open maps the header, initializes or
 * checks it, and records its size. contentBuffer and resize then map the part of the file after
 * the header.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.File

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.memoryMappedFiles.IHeadFieldCollection

/**
 * 以目录path下的内存映射文件提供ByteBuffer资源
 */
class DefaultByteBufferProvider(val path: String) : IByteBufferProvider {
    /**
     * Every resource handed out by create, until delete or close closes it.
     */
    private val _resources = ArrayList<MappedFileResource>()

    private fun getFile(name: String): File = fileSafeConstructor(Paths.get(path, name).toString())

    override fun create(name: String, isReadonly: Boolean): IByteBufferResource {
        // Each call makes a new resource, even for a name already open; delete closes all the
        // resources that match.
        val resource = MappedFileResource(MappedFile(getFile(name).path), isReadonly)
        synchronized(_resources) {
            _resources.add(resource)
        }
        return resource
    }

    override fun createFolder(relativePath: String) {
        getFile(relativePath).mkdirs()
    }

    override fun listFiles(relativePath: String): Array<String> {
        // listFiles gives null when the path is not a readable directory, which becomes an empty
        // array.
        return getFile(relativePath).listFiles()?.filter { it.isFile }?.map { it.name }?.toTypedArray() ?: arrayOf()
    }

    override fun listFolder(relativePath: String): Array<String> {
        return getFile(relativePath).listFiles()?.filter { it.isDirectory }?.map { it.name }?.toTypedArray() ?: arrayOf()
    }

    override fun exist(name: String): Boolean {
        return getFile(name).exists()
    }

    override fun delete(name: String) {
        val file = getFile(name)
        // 先关闭该文件上已打开的映射
        synchronized(_resources) {
            val iterator = _resources.iterator()
            while (iterator.hasNext()) {
                val resource = iterator.next()
                // Both sides come from getFile, so a resource created under the same name matches
                // here.
                if (File(resource.file.filePath) == file) {
                    resource.file.close()
                    iterator.remove()
                }
            }
        }
        file.delete()
    }

    override fun close() {
        synchronized(_resources) {
            for (resource in _resources) {
                resource.file.close()
            }
            _resources.clear()
        }
    }

    override fun toString(): String {
        return "DefaultByteBufferProvider : $path"
    }

    /**
     * 一个内存映射文件：文件头在前，内容紧随文件头
     */
    private class MappedFileResource(val file: MappedFile, private val isReadonly: Boolean) : IByteBufferResource {
        /**
         * -1 means open has not run yet, and the headSize getter rejects that.
         */
        private var _headSize: Long = -1
        private var _contentBuffer: IByteBuffer? = null

        override fun open(headFields: IHeadFieldCollection): IByteBuffer {
            val headSize = headFields.nextOffset
            // A file of length zero is treated as new.
            val isNew = fileSafeConstructor(file.filePath).length() == 0L
            // 新文件需要写入文件头
            val headBuffer = file.map(0, headSize, isReadonly && !isNew)
            if (isNew) {
                headFields.initFile(headBuffer)
            } else {
                headFields.checkFile(headBuffer)
            }
            _headSize = headSize
            // The cached content map is dropped because the header size may have changed.
            _contentBuffer = null
            return headBuffer
        }

        override fun isReadOnly(): Boolean {
            return isReadonly
        }

        private val headSize: Long
            get() {
                // Using content before open throws NotSupportedException.
                if (_headSize < 0) {
                    throw NotSupportedException()
                }
                return _headSize
            }

        override val length: Long
            get() = fileSafeConstructor(file.filePath).length()

        override val contentBuffer: IByteBuffer
            get() {
                val oldBuffer = _contentBuffer
                if (oldBuffer != null) {
                    return oldBuffer
                }
                // 内容为文件头之后的全部文件
                val headSize = this.headSize
                // Example: a 10000-byte file with a 64-byte header has 9936 bytes of content; a
                // file shorter than its header has 0.
                val size = Math.max(0L, this.length - headSize)
                val newBuffer = file.map(headSize, size, isReadonly)
                _contentBuffer = newBuffer
                return newBuffer
            }

        override fun resize(minSize: Long): IByteBuffer {
            val oldBuffer = contentBuffer
            // A big enough current map is returned as it is.
            if (oldBuffer.capacity >= minSize) {
                return oldBuffer
            }
            // 文件按4096字节对齐扩大，内容取到对齐后的文件末尾
            val headSize = this.headSize
            // Example: header 64 and minSize 5000 give roundTo4096(5064) = 8192, so the content
            // map is 8128 bytes and ends at offset 8192.
            val newBuffer = file.map(headSize, Bits.roundTo4096(headSize + minSize) - headSize, isReadonly)
            _contentBuffer = newBuffer
            return newBuffer
        }

        override fun force() {
            file.force()
        }

        override fun toString(): String {
            return "MappedFileResource : $file"
        }
    }
}
