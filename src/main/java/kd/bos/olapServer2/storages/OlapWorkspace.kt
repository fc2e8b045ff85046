/*
 * Manages one OLAP server's cube workspaces under rootPath, keyed by upper-cased cube name, each
 * wrapped in a CubeWorkspaceCreator that yields the workspace on demand. Callers reach cubes
 * through getCubeWorkspace, enterRead, enterWrite and the sandbox methods, which first require the
 * state to be in use. Cube create, drop and repair reread metadata from rootPath under the lock
 * manager's write lock and reconcile the creator map with it. A scheduled thread runs gc over
 * creators, sandboxes and the temp pool until close stops it and shuts the cubes down in parallel.
 * Backup, total recovery and a cached disk-space check that posts privilege-restricting health
 * reports also live here.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.io.File
import java.nio.file.ClosedFileSystemException
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.thread

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory
import kd.bos.olapServer2.function.FunctionManager
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.replication.ControlConfig
import kd.bos.olapServer2.security.AccessStrategyCollection
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.plugins.CubeWorkspaceEventArgs
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.PluginCollection
import kd.bos.olapServer2.storages.pools.ObjectPool
import kd.bos.olapServer2.storages.sandboxs.SandboxWorkspaceCollection
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.getCurrentTime

@Suppress("unused")
class OlapWorkspace(olapMetadata: OlapMetadata, val rootPath: String) : Closeable {
    /**
     * Replaced as a whole by reBuildMetadata; volatile so other threads read the newest snapshot
     * through metadata.
     */
    @Volatile
    private var olapMetadata = olapMetadata
    /**
     * Moves INITIALIZING to IN_USE in init, and IN_USE to DISPOSING to DISPOSED in close;
     * checkState rejects every other value.
     */
    @Volatile
    private var _state: Int
    /**
     * Last cube id handed out, seeded from metadata maxId, so the first assignNextId returns maxId
     * + 1.
     */
    private var _initCubeId:Int
    /**
     * Keys are upper-cased names so every lookup here is case-insensitive; initial capacity is the
     * starting cube count.
     */
    private  val _workspaces = ConcurrentHashMap<String, CubeWorkspaceCreator>(olapMetadata.cubes.count)
    val accessStrategies = AccessStrategyCollection()
    val healthReports = HealthReportContainer(accessStrategies)
    val lockManager= OlapLockManager()
    val olapMetadataLock = OlapMetadataLock(lockManager,_workspaces)
    internal val pluginContext: OlapWorkspacePluginContext
    val plugins: PluginCollection<OlapWorkspacePlugin, OlapWorkspacePluginContext>
    internal val functions: FunctionManager
    private val sandboxWorkspaces = SandboxWorkspaceCollection()
    val cubeWorkspaceLoading: EventHandlerList<OlapWorkspacePluginContext, CubeWorkspaceEventArgs>
    val metadata: OlapMetadata get() = this.olapMetadata
    val tempPool: ByteBufferResourcePool
        get() = _tempPool.value
    /**
     * Created only on first read of tempPool; gc and close test isInitialized so they never force
     * its creation.
     */
    private val _tempPool = lazy(OlapWorkspace_tempPoolClosure)
    private val gcPool = Executors.newScheduledThreadPool(1, DefaultThreadFactory("OlapGcThread-"))
    /**
     * Written in gc's finally block and read by gc to skip runs that come too soon after the
     * previous one.
     */
    private var _lastGcNanoTime = 0L
    val collecting= EventHandlerList<OlapWorkspacePluginContext, EventArgs>()
    /**
     * Used only by close, to let exactly one thread perform disposal.
     */
    private val _stateLock = ReentrantReadWriteLock()
    /**
     * Lazily built handle on rootPath, queried only by checkExecuteByFreeSpace.
     */
    private val freeSpaceFile by lazy { fileSafeConstructor(rootPath) }

    /**
     * Creators are registered and formal cubes marked before the state becomes IN_USE; the plugin
     * context is built afterwards and receives this instance.
     */
    init {
        this._state = STATE_INITIALIZING
        this._initCubeId = olapMetadata.maxId
        buildOlapWorkspaces(this.olapMetadata)
        this.lockManager.markIsFormal(this.olapMetadata.cubes)
        this._state = STATE_IN_USE
        this.pluginContext = OlapWorkspacePluginContext(this)
        this.plugins = PluginCollection(pluginContext)
        this.functions = FunctionManager.createDefault()
        this.cubeWorkspaceLoading = EventHandlerList<OlapWorkspacePluginContext, CubeWorkspaceEventArgs>()
    }

    /**
     * Synchronized so concurrent callers never get the same id. With _initCubeId at 7 it returns
     * 8; at Int.MAX_VALUE or below zero it throws rather than let the increment overflow.
     */
    @Synchronized
    fun assignNextId():Int{
        if (_initCubeId == Int.MAX_VALUE || _initCubeId < 0) {
            throw Res.getRuntimeException(Res.OlapWorkspaceException_4, _initCubeId)
        }
        return ++_initCubeId
    }

    /**
     * Adds a creator for each cube in newMetadata whose upper-cased name is not yet mapped,
     * keeping existing creators and their loaded workspaces, then removes keys the metadata no
     * longer contains; removals are gathered into a list first and applied afterwards.
     */
    private fun buildOlapWorkspaces(newMetadata: OlapMetadata) {
        for (cube in newMetadata.cubes) {
            val cubeId = cube.id
            val name = cube.name.uppercase()
            val ok = this._workspaces.containsKey(name)
            if (!ok) {
                this.putWorkspace(cubeId, cube.name)
            }
        }

        val removedCubes = arrayListOf<String>()
        for (cubeName in this._workspaces.keys()) {
            if (!newMetadata.cubes.contains(cubeName)) {
                removedCubes.add(cubeName)
            }
        }
        for (removedCubeName in removedCubes) {
            this._workspaces.remove(removedCubeName)
        }
    }

    /**
     * putIfAbsent leaves an existing creator in place if another thread registered the same name
     * first.
     */
    private fun putWorkspace(cubeId:Int,cubeName: String) {
        this._workspaces.putIfAbsent(
            cubeName.uppercase(),
            CubeWorkspaceCreator(cubeId, cubeName, this)
        )
    }

    /**
     * Throws when the name is unknown; getValue obtains the workspace from the creator, whereas
     * loadedWorkspaces and getTransactionVersion use tryGetValue and only see workspaces already
     * produced.
     */
    fun getCubeWorkspace(cubeName: String): CubeWorkspace {
        this.checkState()
        return this._workspaces.get(cubeName.uppercase())?.getValue() ?: throw Res.getRuntimeException(Res.OlapWorkspaceException_1, cubeName)
    }

    fun <R> enterRead(cubeName: String, body: (CubeWorkspace) -> R): R {
        this.checkState()
        // Locking is done by the creator; this method only checks state and resolves the name.
        val creator = this._workspaces.get(cubeName.uppercase()) ?: throw Res.getRuntimeException(Res.OlapWorkspaceException_1, cubeName)
        return creator.enterRead(body)
    }

    /**
     * Same as the overload above, but body also receives a Closeable.
     */
    fun <R> enterRead(cubeName: String, body: (CubeWorkspace, Closeable) -> R): R {
        this.checkState()
        val creator = this._workspaces.get(cubeName.uppercase()) ?: throw Res.getRuntimeException(Res.OlapWorkspaceException_1, cubeName)
        return creator.enterRead(body)
    }

    fun <R> enterWrite(cubeName: String, body: (CubeWorkspace) -> R): R {
        this.checkState()
        val creator = this._workspaces.get(cubeName.uppercase()) ?: throw Res.getRuntimeException(Res.OlapWorkspaceException_1, cubeName)
        return creator.enterWrite(body)
    }


    internal val loadedWorkspaces: List<CubeWorkspace> get() {
        // Copies the values into an array first, then keeps only creators whose tryGetValue is
        // non-null.
        return this._workspaces.values.toTypedArray().mapNotNull { i -> i.tryGetValue() }
    }

    fun tryGet(cubeName: String): CubeWorkspace? {
        this.checkState()
        return this._workspaces[cubeName.uppercase()]?.getValue()
    }
    /**
     * Returns null when the id is unknown to the current metadata; tryGet still throws if the
     * workspace is not in use.
     */
    fun tryGetByCubeId(cubeId:Int):CubeWorkspace?{
        val s = metadata.cubes.tryGetCubeNameById(cubeId) ?: return null
        return tryGet(s)
    }

    fun getCubeWorkspaceByCubeId(cubeId: Int):CubeWorkspace{
        val cubeName = metadata.cubes.getCubeNameById(cubeId)
        return getCubeWorkspace(cubeName)
    }

    fun isFree(): Boolean {
        // True when each creator is uninitialized or its metadata lock has no holder; an empty map
        // gives true.
        return this._workspaces.values.all { kv -> !kv.isInitialized || !kv.metadataLock.hasHolder() }
    }

    /**
     * No state check; returns 0 for an unknown cube or for one whose workspace has not been
     * produced yet.
     */
    fun getTransactionVersion(cubeName:String):Long{
        val creator = this._workspaces[cubeName.uppercase()]
        return if (creator == null) {
            0
        } else {
            val cubeWorkspace = creator.tryGetValue()
            if (cubeWorkspace == null) 0 else cubeWorkspace.transactionManager.lastCommittedTransactionId
        }
    }

    fun contains(cubeName:String):Boolean{
        return this._workspaces.containsKey(cubeName.uppercase())
    }
    private fun checkState() {
        if (this._state != STATE_IN_USE) {
            throw ClosedFileSystemException()
        }
    }
    /**
     * The creator is looked up before any metadata reread. create rereads metadata first so the
     * new cube's id can be read, then registers it; drop deletes the creator's data, rereads
     * metadata, then removes the entry; repair rereads and reconciles the whole map.
     */
    fun updateMetadata(action: CommandTypes, updateCubeName: String?) {
        this.checkState()
        val cubeNameU = updateCubeName?.uppercase()
        val creator = cubeNameU?.let { this._workspaces[it] }
        if (action == CommandTypes.create) {
            if (updateCubeName != null) {
                this.reBuildMetadata()
                val cubeId = this.olapMetadata.cubes.get(updateCubeName).id
                this.putWorkspace(cubeId, updateCubeName)
            }
        } else if (action == CommandTypes.alter) {
            throw NotSupportedException()
        } else if (action == CommandTypes.drop) {
            creator?.delete()
            this.reBuildMetadata()
            this._workspaces.remove(cubeNameU)
        } else if (action == CommandTypes.repair) {
            buildOlapWorkspaces(reBuildMetadata())

        }
    }

    fun reloadOlapMetadata() {
        this.checkState()
        this.reBuildMetadata()
    }

    /**
     * Marks cubes formal on the lock manager before publishing the new snapshot to the volatile
     * field, all inside the manager's write lock.
     */
    private fun reBuildMetadata(): OlapMetadata {
        return this.lockManager.enterWrite {
            val newMetadata = OlapMetadataBuilder.readFrom(this.rootPath).build()
            this.lockManager.markIsFormal(newMetadata.cubes)
            this.olapMetadata = newMetadata
            newMetadata
        }
    }

    /**
     * A negative argument means use the companion gcTimePeriod; a resulting period of zero or
     * less, or a workspace not in use, schedules nothing and returns false. The period is in
     * seconds, and each successful call schedules another task.
     */
    fun startGC(@Suppress("MemberVisibilityCanBePrivate") gcTimePeriod: Long = -1) :Boolean {
        val currentGcTimePeriod = if(gcTimePeriod<0) OlapWorkspace.gcTimePeriod  else gcTimePeriod
        return if (this._state == STATE_IN_USE && currentGcTimePeriod > 0)
            {
                this.gcPool.scheduleAtFixedRate(this::gc, currentGcTimePeriod, currentGcTimePeriod, TimeUnit.SECONDS)
                true
            }else{
            false
        }
    }

    private fun gc() {
        if(this._state != STATE_IN_USE){
            return
        }

        // Throttles with the companion gcTimePeriod, not the startGC argument: with a period of 70
        // s, a run within 35 s of the last one returns at once.
        if (System.nanoTime() - this._lastGcNanoTime < 1_000_000_000L * gcTimePeriod / 2) {
            return
        }

        // Order: cube creators, then sandboxes, then the temp pool only if created, then the
        // collecting event for plugins.
        try {
            for (kv in this._workspaces.values) {
                kv.gc()
            }

            this.sandboxWorkspaces.gc()

            if (this._tempPool.isInitialized()) {
                this._tempPool.value.gc()
            }

            this.collecting.invoke(this.pluginContext, EventArgs.Default)
        } catch (ex: Throwable) {
            healthReports.commit(
                HealthReport(
                    "GC-${getCurrentTime()}",
                    null,
                    ex.message ?: "gc error",
                    HealthReportLevel.Error,
                    PrivilegeType.None.code
                )
            )
            UnhandledExceptionEventArgs.onError(this, ex, "gc")
        } finally {
            // Set even after a failure, so a failing run is throttled like a successful one.
            this._lastGcNanoTime = System.nanoTime()
        }
    }

    /**
     * Writes one "<cube>.backup" file per cube under each creator's read lock, then copies
     * index.json. Once the continue token refuses, remaining cubes are skipped but index.json is
     * still copied; copyTo throws if the target file already exists.
     */
    fun backupOlap(backupPath: String){
        val continueToken = CancellableToken.continueToken
        var currentCube = ""
        try {
            for ((cubeName,creator) in _workspaces) {
                currentCube = cubeName
                if(!continueToken.canContinue())
                    continue
                val cubeMetadataName = creator.getValue().metadata.name
                val backupFile = fileSafeConstructor(Paths.get(backupPath, "${cubeMetadataName}.backup").toString())
                creator.enterRead(OlapWorkspaceBackupOlapClosure1x1(backupFile, this))
            }
        }catch(ex:Exception){
            // Wraps any failure with the name of the cube being processed.
            throw OlapRuntimeException("Backup ${currentCube} failed. ${ex.message}", currentCube, ex)
        }
        val indexJsonFile = Paths.get(rootPath,"index.json").toFile()
        val f= Paths.get(backupPath,indexJsonFile.name).toFile()
        indexJsonFile.copyTo(f)
    }

    /**
     * Built under the cube's read lock and forces the temp pool into existence.
     */
    fun createSandboxWorkspace(cubeName:String,identity:String):CubeWorkspace {
        return this.enterRead(cubeName){ cubeWorkspace: CubeWorkspace ->
            this.sandboxWorkspaces.createSandboxWorkspace(cubeWorkspace,  identity, this.tempPool)
        }
    }

    fun getSandboxWorkspace(cubeName:String,identity:String):CubeWorkspace{
        return this.sandboxWorkspaces.get(this.getCubeWorkspace(cubeName), identity)
    }

    fun  dropSandboxWorkspace(cubeName:String,identity:String):Boolean{
        return this.sandboxWorkspaces.drop(this.getCubeWorkspace(cubeName), identity)
    }

    /**
     * A closed sandbox throws; otherwise body runs under the sandbox's metadata read lock, and the
     * closure's untyped result is cast back to R.
     */
    fun <R> enterSandbox(cubeName:String,identity:String,body: (CubeWorkspace)->R):R{
        this.checkState()
        val sandbox = this.getSandboxWorkspace(cubeName, identity)
        if (sandbox.isClosed) {
            throw Res.getRuntimeException(Res.OlapWorkspaceException_4, cubeName)
        } else {
            @Suppress("UNCHECKED_CAST") return sandbox.metadataLock.enterRead(OlapWorkspaceEnterSandboxClosure(sandbox, cubeName, body)) as R
        }
    }

    override fun close() {
        // Unlocked fast path; the state is checked again under the write lock.
        if (this._state != STATE_IN_USE)
            return

        // 获取写锁前先释放当前线程持有的读锁，结束后再恢复
        val readCount = if (this._stateLock.writeHoldCount == 0) this._stateLock.readHoldCount else 0
        for (x in 0 until readCount){
            this._stateLock.readLock().unlock()
        }

        this._stateLock.writeLock().lock()
        try{
            if ( this._state != STATE_IN_USE) {
                return
            }
            this._state = STATE_DISPOSING
            this.sandboxWorkspaces.close()
            this.gcPool.shutdown()
            val ex = AtomicReference<Exception?>(null)
            val threads = ArrayList<Thread>()
            // shutdown returns a workspace only for creators that produced one; each is closed on
            // its own thread, and the closures share ex to pass a failure back.
            for(cubeWorkspaceCreator in this._workspaces.values){
                val cubeWorkspace = cubeWorkspaceCreator.shutdown()
                if(cubeWorkspace!=null){
                    threads.add(thread(block = OlapWorkspaceCloseClosure1x1(cubeWorkspace, ex)))
                }
            }
            // All closing threads are joined before the temp pool and plugins are closed.
            for(t in threads){
                t.join()
            }
            if(_tempPool.isInitialized()){
                this._tempPool.value.close()
            }
            this.plugins.close()
            this._state = STATE_DISPOSED
            // Any failure recorded by a closing thread is rethrown only after the state is
            // DISPOSED.
            ex.get()?.let { throw it }
        }
        finally {
            // Read holds are restored before the write lock is released, which the lock permits as
            // a downgrade.
            for(x in 0 until readCount){
                this._stateLock.readLock().lock()
            }
            this._stateLock.writeLock().unlock()
        }
    }

    /**
     * Total recovery requires an empty creator map, an existing backup directory, and no
     * incremental recovery recorded in lsn.control; a missing control file counts as 0 and 0.
     */
    private fun checkTotalRecovery(totalBackupPath:String) {
        //检查工作空间是否为空，目标目录是否存在
        if (this._workspaces.size != 0)
            throw Res.getRuntimeException(Res.OlapWorkspaceException_2)
        if (!File(totalBackupPath).exists()) {
            throw Res.getRuntimeException(Res.OlapWorkspaceException_5, totalBackupPath)
        }
        //检查是否有正在进行的增量恢复
        val controlFileName = java.nio.file.Paths.get(this.rootPath, "lsn.control").toString()
        val controlConfig =
            if (File(controlFileName).exists())
                ControlConfig.readControlConfig(controlFileName)
            else ControlConfig(0, 0)

        if (controlConfig.recoveryStartLSN == 0L && controlConfig.recoveryEndLSN == 0L)
            return
        throw Res.getRuntimeException(
            Res.OlapWorkspaceException_6,
            controlFileName, controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN
        )
    }

    //总恢复
    fun totalRecovery(totalBackupPath:String) {
        this.checkTotalRecovery(totalBackupPath)
        // At most four worker threads, fewer on machines with fewer processors.
        val threadSize = if (availableProcessors < 4) availableProcessors else 4
        val threadPool = ThreadPoolExecutor(
            threadSize,
            threadSize,
            0,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue<Runnable>(),
            DefaultThreadFactory("totalRecoveryThread-")
        )

        val jobs = arrayListOf<Future<Unit>>()
        val sourceMetadata = OlapMetadataBuilder.readFrom(totalBackupPath)
        // Captured on the calling thread so each worker runs inside a new context derived from it.
        val mainOlapContext=OlapContext.currentContext
        for (cubeEntry in sourceMetadata.cubes) {
            val cubeName = cubeEntry.name
            val cubeBackupFile = java.nio.file.Paths.get(totalBackupPath, "$cubeName.backup").toFile()
            if (!cubeBackupFile.exists())
                throw Res.getRuntimeException(Res.OlapWorkspaceException_7, cubeBackupFile)

            val future:Future<Unit>
            future = threadPool.submit(Callable<Unit> {
                OlapContext.newContext(
                    mainOlapContext,
                    OlapWorkspaceTotalRecoveryClosure1x1x1(cubeBackupFile, this, cubeEntry, cubeName),
                    OlapWorkspaceTotalRecoveryClosure1x1x2
                )
            })
            jobs.add(future)
        }
        // Waits in submission order; get rethrows a worker's failure wrapped in an
        // ExecutionException.
        for(future in jobs){
            future.get()
        }
        threadPool.shutdown()
        threadPool.awaitTermination(60, TimeUnit.SECONDS)
        CancellableToken.continueToken.canContinue()
    }
    companion object{
        private const val STATE_INITIALIZING = 0
        private const val STATE_IN_USE = 1
        private const val  STATE_DISPOSING = 4
        private const val  STATE_DISPOSED = 5
        /**
         * gcTimePeriod is in seconds. cubeWorkspaceUnloadTimeout is computed once from its initial
         * value, so later changes to gcTimePeriod do not update it.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        var gcTimePeriod:Long = ObjectPool.resourceTimeout + 10L
        var cubeWorkspaceUnloadTimeout = gcTimePeriod * 60
    }

    /**
     * Returns free disk space in MB, read through a cache: it is measured again when there is no
     * reading, when the last one was under 51200 MB and over 2 minutes old, or when it was at
     * least 51200 MB and over 20 minutes old.
     */
    fun checkExecuteByFreeSpace(): Long{
        var lastGetSpacePair = lastGetSpacePair
        val currentTime = System.currentTimeMillis()
        if ((lastGetSpacePair == null)
            ||(lastGetSpacePair.second < 51200L && currentTime - lastGetSpacePair.first > 120000L)
            ||(lastGetSpacePair.second >= 51200L && currentTime - lastGetSpacePair.first > 1200000L)
        ) {
            // Bytes divided by 1048576 give MB; the bands below are 0 to 2048 MB and 2049 to 5120
            // MB.
            val freeSpace = freeSpaceFile.getFreeSpace() / 1048576
            val reportId = "Out-Of-Disk-Space"
            when (freeSpace) {
                in 0L..2048L -> {
                    // 空闲磁盘空间<=2G：仅允许读取和单Cube备份
                    val report = HealthReport(
                        reportId,
                        null,
                        Res.format(Res.OlapWorkspaceException_3, freeSpace/1024),
                        HealthReportLevel.Error,
                        (PrivilegeType.Read.code or PrivilegeType.SingleCubeBackup.code).inv()

                    )
                    this.healthReports.commit(report)
                }
                in 2049L..5120L -> {
                    // 空闲磁盘空间2G~5G：不允许计算、总备份、总恢复和单Cube恢复
                    val report = HealthReport(
                        reportId,
                        null,
                        Res.format(Res.OlapWorkspaceException_3, freeSpace/1024),
                        HealthReportLevel.Error,
                        (PrivilegeType.Compute.code or PrivilegeType.TotalRecovery.code
                                or PrivilegeType.TotalBackup.code or PrivilegeType.SingleCubeRecovery.code)
                    )
                    this.healthReports.commit(report)
                }
                else -> {

                    // 空闲磁盘空间>5G（恢复正常状态）
                    val lastPair = this.lastGetSpacePair
                    // The report is resolved only when the previous reading was in a restricted
                    // band, so steady healthy readings do nothing.
                    if (lastPair != null && lastPair.second <= 5120L) {
                        this.healthReports.solveById(reportId)
                    }
                }
            }
            lastGetSpacePair = Pair(currentTime, freeSpace)
            this.lastGetSpacePair = lastGetSpacePair
        }
        // Non-null here: either the cached pair passed the null test or a new one was just stored.
        return lastGetSpacePair!!.second
    }

    /**
     * Pair of measurement time in epoch milliseconds and free space in MB.
     */
    private var lastGetSpacePair: Pair<Long, Long>? = null
}
