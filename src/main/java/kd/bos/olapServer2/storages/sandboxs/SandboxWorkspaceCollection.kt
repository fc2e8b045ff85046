/*
 * Keeps sandbox copies of cube workspaces in one map keyed by source cube name and identity.
 * Creating one first waits for a read lock on the source metadata through a lazily created
 * SandboxMetadataReadLockProxy. That lock is then wrapped in a SandboxCubeWorkspaceProxy and a
 * CubeWorkspace. gc closes sandboxes that stayed unused or idle too long and drops closed ones.
 * close shuts every sandbox, and the proxy if it was ever created.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kd.bos.olapServer2.common.ManagedResourceList
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * 所有沙盘实例都用同一个ConcurrentHashMap维护
 */
class SandboxWorkspaceCollection : Closeable{

    companion object {

        /**
         * 1800, compared in gcSandboxWorkspace with beings.initInterval of the sandbox's metadata
         * lock.
         */
        var SandboxCubeWorkspaceUnUseTimeout: Int = 30 * 60;

        /**
         * Idle limit of four GC periods, compared with beings.lastActiveInterval.
         */
        var SandCubeWorkspaceUnloadTimeout: Long = (OlapWorkspace.gcTimePeriod.toLong()) * 4
    }

    private val _items: ConcurrentHashMap<String, CubeWorkspace> = ConcurrentHashMap()

    /**
     * For example, cube Sales and identity u1 give Sales:u1, and the workspace is then named
     * Sandbox_Sales:u1.
     */
    private fun markKey(source: CubeWorkspace, identity: String): String {
        return source.metadata.name + ":" + identity
    }

    private val _metadataReadLockProxy = lazy { SandboxMetadataReadLockProxy() }

    @Volatile
    private var _isClosed = false

    fun createSandboxWorkspace(source: CubeWorkspace, identity: String, tempPool: ByteBufferResourcePool): CubeWorkspace {
        if(identity.isBlank()){
            throw IllegalArgumentException("Failed requirement.")
        }

        if(_isClosed){
            throw OlapRuntimeException(Res.OlapWorkspaceException_4)
        }

        val key = markKey(source, identity);
        // This check only fails fast; the putIfAbsent below settles races between concurrent
        // creators.
        var newItem = this._items[key];
        if(newItem!=null){
            
            throw OlapRuntimeException(Res.format(Res.MetadataCollectionException_1, identity));
        }
        val resourceList = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(resourceList)
        try{
            // Waits up to 1800 seconds for the read lock. Each resource is registered so that a
            // later failure closes it too.
            val metadataLockInstance = resources.put(_metadataReadLockProxy.value.getReaderLock(source.metadataLock, 1800, TimeUnit.SECONDS))
            val sandBoxProxy = resources.put(SandboxCubeWorkspaceProxy(source, tempPool, metadataLockInstance))
            newItem = resources.put(CubeWorkspace("Sandbox_"+key, -1, SandboxMetadataLock(), sandBoxProxy.metadataStorage, sandBoxProxy));
            val oldItem = _items.putIfAbsent(key, newItem);
            // The loser of a race closes its just-built sandbox and returns the one already
            // stored.
            if(oldItem != null){
                newItem.close();
                newItem = oldItem;
            }
            return newItem
        }
        catch(ex: Throwable){
            //忽略异常
            for(res in resourceList){
                try{
                    res.close()
                }
                catch(e: Throwable){

                }
            }
            throw ex
        }
    }

    operator fun get(source: CubeWorkspace, identity: String): CubeWorkspace {
        val key = markKey(source, identity);
        val sandboxWorkspace = _items[key];
        if(sandboxWorkspace == null){
            throw OlapRuntimeException(Res.format(Res.MetadataCollectionException_4, source.metadata.name, identity))
        }
        return sandboxWorkspace;
    }

    fun drop(source: CubeWorkspace, identity: String): Boolean {
        val key = markKey(source, identity);
        val sandboxWorkspace = _items.remove(key);
        if (sandboxWorkspace != null) {
            sandboxWorkspace.close()
            return true;
        }
        return false;
    }



    fun gc(){
        // Iterates a snapshot so entries can be removed inside the loop. The second isClosed check
        // drops both sandboxes closed just now and those closed elsewhere.
        val items = this._items.toList();
        for ((identity, item) in items) {

            if(!item.isClosed){
                gcSandboxWorkspace(item);
            }

            if(item.isClosed){
                this._items.remove(identity);
            }
        }
    }

    private fun gcSandboxWorkspace(sandBoxWorkspace: CubeWorkspace){

        //调用使用状态的数据处理
        sandBoxWorkspace.gc()

        val metadataLock = sandBoxWorkspace.metadataLock;
        // Checked first, so it closes a sandbox even while its lock has holders. A held lock then
        // counts as activity, so the idle check below sees only unheld sandboxes.
        if(metadataLock.beings.initInterval > SandboxCubeWorkspaceUnUseTimeout){
            //沙盘创建后超过未使用超时则关闭
            sandBoxWorkspace.close()
            return
        }

        if(metadataLock.hasHolder()){
            metadataLock.beings.active()
            return
        }

        if(metadataLock.beings.lastActiveInterval > SandCubeWorkspaceUnloadTimeout){
            sandBoxWorkspace.close()
        }
    }

    override fun close(){
        // Set first so createSandboxWorkspace rejects new sandboxes while the existing ones are
        // closed.
        _isClosed = true
        for (item in this._items.values) {
            item.close()
        }
        this._items.clear()
        // The check keeps close from creating the proxy and its thread only to stop them.
        if(_metadataReadLockProxy.isInitialized()){
            _metadataReadLockProxy.value.close();
        }
    }
}
