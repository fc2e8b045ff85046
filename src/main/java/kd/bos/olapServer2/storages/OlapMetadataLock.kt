/*
 * Wraps the lock manager's global read or write section around the metadata locks of every cube
 * currently in the map. enterWrite and enterRead run an action inside that section, gathering each
 * cube's metadata lock object beforehand and closing all of them in a finally block. getWriteLock
 * uses timeouts instead: it takes the state write lock, then each cube's write lock, and returns
 * one Closeable that releases them all.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.tools.Res

class OlapMetadataLock(private val lockManager: OlapLockManager, private val cubes: ConcurrentHashMap<String, CubeWorkspaceCreator>) {
    public fun <T> enterWrite(action: () -> T): T {
        return lockManager.enterWrite {
            // The list holds only the lock objects gathered so far, so if the loop throws partway,
            // finally closes just those.
            val writerLocks = ArrayList<Any>()
            try {
                for(creator in cubes.values){
                    writerLocks.add(creator.metadataLock.writeLock)
                }
                action()
            }finally {
                for(lock in writerLocks){
                    (lock as Closeable).close()
                }
            }
        }
    }
    public fun <T> enterRead(action: () -> T): T {
        return lockManager.enterRead {
            val readLocks = ArrayList<Any>()
            try {
                for(creator in cubes.values){
                    readLocks.add(creator.metadataLock.readLock)
                }
                action()
            }finally {
                for(lock in readLocks){
                    (lock as Closeable).close()
                }
            }
        }
    }

    fun getWriteLock(timeout:Long, unit: TimeUnit):Closeable{
        val stateWriteLock = lockManager.stateLock.writeLock()
        // On timeout nothing is held yet, so the exception needs no cleanup.
        if(!stateWriteLock.tryLock(timeout,unit)){
            throw Res.getRuntimeException(Res.OlapMetadataLockException_1, timeout)
        }
        val locks = ArrayList<Closeable>()
        locks.add(LockInstance(stateWriteLock))
        try {
            for(creator in cubes.values){
                locks.add(creator.metadataLock.getWriteLock(timeout, unit))
            }
        }catch (t:Throwable){
            // release the locks already taken, in reverse order
            for(i in locks.size -1 downTo 0 step 1){
                locks[i].close()
            }
            // The original failure is rethrown after the partial locks are released.
            throw t
        }
        // Closing releases the cube locks first and the state write lock last, reversing the order
        // they were taken.
        return LockInstanceCollection(locks.toTypedArray())
    }

    private class LockInstanceCollection(private val locks:Array<Closeable>):Closeable{
        private var _isClosed = false
        override fun close() {
            // The flag makes a second close do nothing.
            if(!_isClosed){
                for(i in locks.size -1 downTo 0 step 1){
                    locks[i].close()
                }
                _isClosed = true
            }
        }
        val sb = StringBuilder()
        /**
         * Joins each lock's text with a trailing tab, reusing the sb buffer on every call.
         */
        override fun toString():String{
            sb.setLength(0)
            for(lock in locks){
                sb.append("$lock\t")
            }
            return sb.toString()
        }
    }
}
