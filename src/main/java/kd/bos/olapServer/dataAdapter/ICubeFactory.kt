package kd.bos.olapServer.dataAdapter

import java.io.DataInputStream

/**
 * 旧版 OLAP 服务的立方体工厂，由 CubeFactoryCreator 按类名 kd.bos.olapServer.tools.CubeFactory 加载：
 * 读取旧版存储结构的立方体，恢复旧版本(fileVersion < 5)的备份文件
 */
interface ICubeFactory {
    fun openCubeReadAdapter(path: String): ICubeReadAdapter

    fun recovery(fileVersion: Int, cubeName: String, rootPath: String, inputStream: DataInputStream)
}
