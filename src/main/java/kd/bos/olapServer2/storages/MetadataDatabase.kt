/*
 * Abstract metadata store that guards an XObjectStorage with a read-write lock and caches the last
 * built cube. The first storage access runs init, which reads the version from cube.json and calls
 * createDatabase when the version is absent or below the minimum. createDatabase either writes a
 * fresh cube.json or calls upgradeDatabase. createWriterContext holds the write lock and an open
 * storage, and passes both to a MetadataWriterContext, which releases them on close. Its save
 * stores the builder, and build consumes it once under the read lock, caching the resulting Cube
 * so the next writer context starts from it instead of reloading.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MetadataVersionBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

abstract class MetadataDatabase(protected val path:String)
    :Closeable ,IMetadataDatabase
{

    protected abstract fun open(isReadonly: Boolean): XObjectStorage
    protected abstract fun createDatabaseCore(existCubeBuilder:CubeBuilder?)
    protected abstract fun existDatabase():Boolean
    protected abstract fun upgradeDatabase()

    private val _lock = ReentrantReadWriteLock()

    // Read without the lock in getStorage and checked again inside init's synchronized block, so
    // initialization runs at most once.
    @Volatile
    private var _isInitialized =false

    @Volatile
    private var _isClosed = false

    // Set by onSaved and consumed by the next build, so a build right after a save skips loading
    // from storage.
    private var _lastCubeBuilder: CubeBuilder?=null
    // Set by build and cleared by onSaved, and a new writer context wraps it when present.
    private var _lastCube: Cube?=null



    private fun getStorage(isReadonly: Boolean): XObjectStorage
    {
        // Throws IllegalArgumentException once close has run.
        require(!this._isClosed)
        if (!this._isInitialized) {
            this.init()
        }
        return this.open(isReadonly)
    }

    private fun init() {
        synchronized(this) {
            if (!this._isInitialized) {
                // Null when cube.json is missing, has an unexpected size or fails to parse.
                val metadataVersion= getMetadataVersionFromCubeJson(this.path)

                //版本小于最低版本就重建
                if (metadataVersion == null || metadataVersion < Cube.metadataRequireServerMinVersion) {
                    createDatabase(metadataVersion)
                }
                this._isInitialized = true
            }
        }
    }

    // With no cube.json, it creates the directory and writes a new version file. An existing file
    // at or above 8.0 is kept, and anything else, including a null version, goes through
    // upgradeDatabase.
    protected open fun createDatabase(currentVersion: Version?) {
        val jsonFile = kd.bos.olapServer2.common.Paths.get(this.path, "cube.json").toFile()

        if (!jsonFile.exists()) {
            FileTools.autoMakeDir(this.path)
            val v = MetadataVersionBuilder()
            v.save(jsonFile)
            return
        }

        if (currentVersion != null && currentVersion >= metadataV2StartVersion) {
            return   // 当前版本大于等于V2起始版本，无需升级
        }

        this.upgradeDatabase()//本元数据系统起始版本为 8.0
    }

    override fun createWriterContext(): IMetadataWriterContext {
        val writeLock = this._lock.writeLock()
        // The lock is taken before try, and on success the returned context owns it and the
        // storage until its close.
        writeLock.lock()

        var storage: XObjectStorage? =null
        try {

            var _storage = this.getStorage(false)
            storage=_storage//kotlin 的智能类型转换问题

            // A cube from the last build is reused, and otherwise the whole object set is loaded
            // from storage.
            var cubeBuilder = tryGetCubeBuilderFromLastBuild(storage)
            if (cubeBuilder == null) {
                cubeBuilder = getCubeBuilderFromDB(storage)
            }
            // The !! throws if the builder has no session, and the catch below then releases the
            // lock.
            val session = cubeBuilder.x.session!!
            return MetadataWriterContext(cubeBuilder, session, storage, writeLock,this)
        }catch (ex:Exception){
            storage?.close()
            writeLock.unlock()
            throw ex
        }
    }

    protected open fun onSaved(ctx:IMetadataWriterContext, builder: CubeBuilder, storage: XObjectStorage) {
        this._lastCubeBuilder = builder
        this._lastCube = null
    }

    private class MetadataWriterContext
    constructor(private val cubeBuilder1: CubeBuilder, private val session: XObjectSession, private val storage: XObjectStorage, private val writeLock: ReentrantReadWriteLock.WriteLock, private val db: MetadataDatabase) :Closeable ,IMetadataWriterContext {
        override val cubeBuilder: CubeBuilder get() {
            return this.cubeBuilder1
        }


        private var _isClosed = false

        // Persists the session first, then lets the database record the builder for the next
        // build.
        override fun save() {
            this.session.save()
            this.db.onSaved(this, this.cubeBuilder1, this.storage)
        }


        //TODO 改为属性方式
        override fun isClosed(): Boolean {
            return this._isClosed
        }

        // Idempotent, and the storage is closed before the write lock is released.
        override fun close() {
            if (!this._isClosed) {
                this.storage.close()
                this.writeLock.unlock()
                this._isClosed = true
            }
        }
    }

    override fun build(): Cube {

        val readLock = this._lock.readLock()
        readLock.lock()

        var storage: XObjectStorage? =null
        try {
            // A builder left by a save is used once and then cleared, so a later build reloads
            // from storage unless another save happens.
            var cubeBuilder = this._lastCubeBuilder
            if (cubeBuilder == null) {
                // Storage is opened read-only and only on this path, which is why the finally
                // checks for null.
                storage = this.getStorage(true)
                cubeBuilder = this.getCubeBuilderFromDB(storage)
            } else {
                this._lastCubeBuilder = null
            }
            // Cached so the next writer context can wrap this cube instead of reloading
            // everything.
            val cube = cubeBuilder.build()
            this._lastCube = cube
            return cube
        } finally {
            if (storage != null)
            {
                storage.close()
            }

            readLock.unlock()
        }
    }


    protected fun getCubeBuilderFromDB(storage: XObjectStorage): CubeBuilder {
        val session = XObjectSession.loadAll(storage)
        val xCube = session.getOrCreateObject("__root__")
        return CubeBuilder(xCube)
    }

    // Builds a CubeBuilder around the cached cube and attaches its object to a new session on the
    // given writable storage.
    private fun tryGetCubeBuilderFromLastBuild(storage: XObjectStorage): CubeBuilder? {
        val lastCube = this._lastCube
        if (lastCube != null) {
            //TODO context合并
            val session = storage.createSession()
            val cubeBuilder = CubeBuilder(lastCube)
            session.addObjectOnOpen(cubeBuilder.x)
            return cubeBuilder
        }
        return null
    }


    // Holding the write lock keeps writers out during the copy, and File.copyTo without overwrite
    // throws if a target file already exists.
    override fun copyTo(targetPath: String) {
        val writeLock = this._lock.writeLock()
        writeLock.lock()
        try {
            val fileNames = this.getFileNames()
            for (file in fileNames) {
                val source = kd.bos.olapServer2.common.Paths.get(this.path, file).toFile()
                val target = kd.bos.olapServer2.common.Paths.get(targetPath, file).toFile()
                source.copyTo(target)
            }

        } finally {
            writeLock.unlock()
        }
    }

    override fun close() {
        // Checked outside the lock, then set under the write lock, so closing waits for any reader
        // or writer still holding the lock.
        if (!this._isClosed) {
            val writeLock = this._lock.writeLock()
            writeLock.lock()
            try {
                this._isClosed = true
            } finally {
                writeLock.unlock()
            }
        }
    }

    companion object {

        /**
         * Jackson target used only to pull the metadataVersion string out of cube.json.
         */
        private class TempCubeJson {
            var metadataVersion: String = "" //从cube.json读取元数据版本
        }

        /**
         * cube.json files at or above this version are left as they are by createDatabase.
         */
        val metadataV2StartVersion: Version = Version(8, 0)


        fun getMetadataVersionFromCubeJson(path: String): Version? {
            //文件是否存在
            val jsonFile = Paths.get(path, "cube.json").toFile()
            var metadataVersion: Version? =null

            if (jsonFile.exists()){
                //当前版本
                val currentServerVersion = Version.currentVersion ?:Version(5,3)

                // Any read or parse failure is swallowed, leaving the version null. The size
                // window 25 to 34 bytes accepts, for example, {"metadataVersion":"8.0"} at 25
                // bytes.
                try {
                    val fileSize = jsonFile.length()
                    /*
                    {\"metadataVersion\":\"8.0\"}
                    {\"metadataVersion\":\"12.0\"}
                    {\"metadataVersion\":\"00.0\"}
                     */
                    //不必要解析，快速检测 //==文件内容有限定长度
                    if ((fileSize >= 25) && (fileSize < 35)) {
                        val txt = jsonFile.readText()
                        if (txt.contains("metadataVersion")) {
                            val obj = JsonHelper.mapper.readValue(txt, TempCubeJson::class.java)
                            metadataVersion = Version.createVersion(obj.metadataVersion)
                        }
                    }
                }
                catch (e:Exception){}

                //安全检测：当前服务器版本低于元数据版本
                if ((metadataVersion != null) && (metadataVersion > currentServerVersion)) {
                    //Server version {0} is lower than metadata version {1}.
                    throw Res.getRuntimeException(Res.MetadataXFileDatabaseException_1, currentServerVersion,metadataVersion)
                }

            }

            // Before reaching here, a parsed version higher than the server's version has already
            // raised an exception.
            return metadataVersion
        }

    }

}
