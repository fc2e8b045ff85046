/*
 * Context shared by a group of selectors: it fixes the row count from the first list that reports
 * one and rejects any later count that differs, and its create block closes acquired resources
 * when building fails.
 */
package kd.bos.olapServer2.storages.selectors

import java.util.ArrayList

import kd.bos.olapServer2.common.ManagedResourceList
import kd.bos.olapServer2.storages.CubeResourcePool
import kd.bos.olapServer2.tools.Res

internal class SelectorContext(val cubeResourcePool: CubeResourcePool? = null)
{
    /**
     * -1 means no count has been seen yet; for example, a first check with 1000 stores 1000, and a
     * later check with 999 throws, naming that path.
     */
    private var _rowCount :Long= -1;
    val rowCount :Long
        get() = _rowCount

    fun checkRowCount(actualRowCount:Long,path :String)
    {
        if (_rowCount < 0)
            _rowCount = actualRowCount;
        else if (actualRowCount != _rowCount)
            throw Res.getRuntimeException(Res.CubeStorageBasicException_1, path, actualRowCount, _rowCount);
    }

    /**
     * On success nothing is closed; the returned value keeps whatever the block registered.
     */
    inline fun <T> create(block: ManagedResourceList.() -> T): T
    {
        val resources = ArrayList<AutoCloseable>()
        val manager = ManagedResourceList(resources)
        try {
            return manager.block()
        } catch (ex: Throwable) {
            // release everything acquired so far, then rethrow the original failure
            for (res in resources) {
                try {
                    res.close()
                } catch (e: Throwable) {
                }
            }
            throw ex
        }
    }
}
