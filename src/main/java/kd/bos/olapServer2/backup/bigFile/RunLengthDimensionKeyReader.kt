/*
 * Yields rows of dimension keys by reading one value from each run-length list in turn, one list
 * per position in the key array.
 */
package kd.bos.olapServer2.backup.bigFile

import kd.bos.olapServer.dataAdapter.IDimensionKeysReader

class RunLengthDimensionKeyReader(private val readers : Array<RunLengthIntListReader>) : IDimensionKeysReader
{
    val type: String
        get() = "RunLengthDimensionKeys.v2"

    // The same array is refilled on each next call, so a caller that keeps a row must copy it.
    private val _cache = IntArray(readers.size)

    override val current: IntArray
        get() = _cache

    override fun next(): Boolean
    {
        for (i in _cache.indices) {
            _cache[i] = readers[i].read()
        }

        // Only the first list is checked, so the rows end when it returns -1.
        return _cache[0] != -1
    }

    override fun close()
    {
        for (reader in readers) {
            reader.close()
        }
    }
}
