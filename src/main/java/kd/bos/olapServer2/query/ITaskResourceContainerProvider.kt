/*
 * Exposes two TaskResourceContainer instances, one per calling thread and one shared by all.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.storages.pools.TaskResourceContainer

//资源提供者
interface ITaskResourceContainerProvider {
    val currentThreadResourceContainer: TaskResourceContainer //用于存取每个线程独有的资源容器

    val sharedResourceContainer: TaskResourceContainer //用于存取全局的资源容器
}
