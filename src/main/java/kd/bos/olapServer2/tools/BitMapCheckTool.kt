/*
 * Verifies that each member bitmap in every cube partition matches the dimension position data it
 * describes, and throws on the first mismatch. The path entry opens a server with a workspace
 * unload timeout of 1 and restores the old value afterwards. The server entry walks each cube
 * under its metadata read lock and checks each partition. The check runs one task per dimension on
 * a thread pool and waits for all of them.
 */
package kd.bos.olapServer2.tools

import java.util.concurrent.Executors
import java.util.concurrent.Future

import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.query.VirtualImmutableListLong
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

object BitMapCheckTool {

    fun checkBitMap(path:String) {

        // The old value is saved so that the finally block restores the global timeout even when
        // the check throws.
        val t = OlapWorkspace.cubeWorkspaceUnloadTimeout
        try
        {
            OlapWorkspace.cubeWorkspaceUnloadTimeout = 1
            var olapServer = OlapServer(path, true, 10)
            // use closes the server after the check, including when the check fails.
            olapServer.use {
                checkBitMap(it)
            }

        }finally {
            OlapWorkspace.cubeWorkspaceUnloadTimeout = t
        }
    }

    fun checkBitMap(olapServer: OlapServer) {
        val cubes = olapServer.getCubes()
        var count = 0
        for (cubeName in cubes)
        {
            count ++
            val workspace = olapServer.olapWorkspace.getCubeWorkspace(cubeName)

            workspace.metadataLock.enterRead {
                for (partition in workspace.partitionWorkspaces)
                {
                    check(partition)
                }
            }

            // Progress prints every 100 cubes, for example at 100/250 and 200/250, but not at the
            // final count unless it is a multiple of 100.
            if (count % 100 == 0){
                println("已处理cube个数：【${count}/${cubes.size}】")
            }
        }
    }

    /**
     * 检查位图
     */
    internal fun check(workspace: AbstractCubeWorkspace){
        val cube = workspace.metadata
        val rowSize = workspace.rowCount

        // 并发执行校验逻辑
        val tasks = ArrayList<Future<*>>()
        var splitCount = workspace.resourcePool.splitCount

        // A partition with no entries has nothing to check, so the method returns before any
        // thread pool is created.
        if (splitCount == 0L) return

        // One thread per dimension lets all dimension tasks run concurrently.
        var executor = Executors.newFixedThreadPool(cube.dimensions.count())

        // Each bitmap long covers 64 entries, so the check needs whole longs. For example,
        // splitCount 128 gives longSize 2, while 100 is rejected below.
        if (splitCount % 64 == 0L){
            // 高效的方式 ---------------------------------------------------------------------------
            val longSize = splitCount / 64L

            for (d in cube.dimensions){
                val dim = d
                val source = workspace.dataStorage.createImmutableListInt(dim, splitCount, rowSize)

                val task = executor.submit(Runnable {
                    // 内存中的位置去重列表
                    val set = LinkedHashSet<Int>()
                    for (i in 0 until splitCount){
                        set.add(source[i])
                    }

                    // 成员位图列表
                    val list = ArrayList<Pair<Int, IQueryBitmap>>()
                    for(member in dim.members)
                    {
                        val b1 = workspace.dataStorage.createQueryBitmap(member.globalID)
                        // A member whose position never occurs must have an all-zero bitmap from
                        // the first long on.
                        if(!set.contains(member.position))
                        {
                            if(!b1.afterValueIsZero(0))
                            {
                                throw RuntimeException("cube名称："+ cube.name+", 维度名称："+dim.name+", 成员名称："+ member.name+" 主数据中没数据，但是位图中有数据。")
                            }
                            continue
                        }
                        list.add(Pair(member.position, b1))
                    }

                    var i = 0L
                    while(i < longSize)
                    {
                        // Collects the positions in entries i*64 through i*64+63; for example, i =
                        // 1 covers entries 64 to 127.
                        val set64 = LinkedHashSet<Int>()
                        for(j in i*64 until (i*64+64))
                        {
                            set64.add(source[j.toLong()])
                        }

                        for ((position, bitmap) in list)
                        {

                            // If the member does not occur in this block, its stored bitmap long
                            // must be 0.
                            if(!set64.contains(position))
                            {
                                if(bitmap.get(i.toLong()) != 0L)
                                {
                                    throw RuntimeException("cube名称："+ cube.name+", 维度名称："+dim.name+", 成员名称："+ dim.members[position].name+", 第 "+ i +" 个Long值, 期望是 0, 实际是 "+ bitmap.get(i.toLong())+" ")
                                }
                                continue
                            }
                            // Rebuilds the expected long by filtering the source list down to this
                            // single position, then compares it with the stored bitmap long.
                            val matcher = NumberSetFilter(16384)
                            matcher.add(position)
                            val b2 = VirtualImmutableListLong(source, matcher.getWhiteListFilter())
                            if(b2.get(i.toLong()) != bitmap.get(i.toLong()))
                            {
                                throw RuntimeException("cube名称："+ cube.name+", 维度名称："+dim.name+", 成员名称："+ dim.members[position].name+", 第 "+ i +" 个Long值, 期望是 "+ b2.get(i.toLong())+", 实际是 "+ bitmap.get(i.toLong())+" ")
                            }
                        }
                        i++
                    }
                })

                tasks.add(task)
            }
            // get blocks until each task ends and rethrows any task's exception wrapped in an
            // ExecutionException.
            tasks.forEach { it ->
                it.get()
            }
            executor.shutdown()

        }else
        {
            throw RuntimeException("splitCount 为 $splitCount, 不是 64 的倍数。")
        }
    }
}
