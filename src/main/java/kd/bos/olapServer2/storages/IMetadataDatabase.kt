/*
 * Declares the metadata database contract for writer contexts, file listing, copying and building
 * a Cube, plus a companion holding the cube JSON file name and an opener.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext

/**
 * 元数据库接口
 */
interface IMetadataDatabase : Closeable {
    /**
     * 创建写入器上下文
     */
    fun createWriterContext(): IMetadataWriterContext
    /**
     * 获取所有文件名
     */
    fun getFileNames(): Array<String>
    /**
     * 复制到目标路径
     */
    fun copyTo(targetPath: String)

    /**
     * 构建元数据
     */
    fun build(): Cube

    companion object {
        /**
         * cube元数据文件名
         */
        const val CubeJsonFileName = "cube.json"
        /**
         * 从指定路径读取元数据库
         */
        fun readFrom(path: String): IMetadataDatabase {
            // Every call creates a new MetadataXFileDatabase for the path; readFrom itself
            // performs no checks.
            return MetadataXFileDatabase(path)
        }
    }
}
