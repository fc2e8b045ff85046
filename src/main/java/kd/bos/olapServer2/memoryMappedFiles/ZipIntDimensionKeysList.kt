/*
 * Stores rows of dimension keys as fixed-size packed int arrays in a byte-buffer list. Each
 * dimension has a ZipIntSerializer that encodes its key into one shared scratch IntArray, and the
 * whole array is written as one entry. Reads copy an entry back into that same array and return a
 * single view that decodes on demand. Reads and writes therefore share state.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.dataEntities.ZipIntSerializer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.metadata.Cube

class ZipIntDimensionKeysList:AbstractMutableList<IDimensionKeys>, IMutableList<IDimensionKeys>, Flushable
{
    private val _serializers: Array<ZipIntSerializer>
    private val _zipData: IntArray
    private val _zipIntArraySize : Int

    private val _defaultKeys: SimpleDimensionKeys


    override val entryBytes: Long
        get() = _zipIntArraySize.toLong() *4

    constructor(_cube: Cube, _serializers: Array<ZipIntSerializer>, metadata: IListMetadata, res: IDynamicByteBufferResource) : super(metadata, res) {
        this._serializers = _serializers
        this._zipIntArraySize = ZipIntArraySerializerBuilder.getZipIntArraySize(this._serializers)
        this._zipData = IntArray(_zipIntArraySize)
        this._defaultKeys = SimpleDimensionKeys(_cube, _zipData, this._serializers)
    }

    constructor(cube: Cube, metadata: IListMetadata, res: IDynamicByteBufferResource) : this(
        cube,
        ZipIntArraySerializerBuilder.createSerializer(cube), metadata, res)

    override fun addValue(pos: Long, value: IDimensionKeys) {
        val zipData = getZipData(value)
        buffer.putIntArray(pos, zipData, 0, zipData.size)
    }

    private fun getZipData(value: IDimensionKeys): IntArray
    {
        val result = _zipData
        // The array is cleared first so that nothing from the previous row, whether read or
        // written, survives into this encoding.
        result.fill(0)
        _serializers.forEachIndexed {index,serializer->
            serializer.encode(result, value[index])
        }
        return result
    }

    // Returns a shared instance backed by _zipData; it changes on the next read.
    override fun readValue(pos: Long): IDimensionKeys {
        val data = _zipData
        buffer.getIntArray(pos, data, 0, data.size)

        return _defaultKeys
    }

    override fun updateValue(pos: Long, value: IDimensionKeys) {
        // An overwrite uses the same encoding as an append.
        addValue(pos, value)
    }

    // Decodes one dimension for rows start..end, reading only the ints that dimension occupies.
    @Throws(IllegalArgumentException::class)
    fun batchGet(dimensionIndex: Int, start: Long, end: Long, result: IntArray): Unit {
        require(0L <= start && start < count)
        require(start <= end && end < count)
        // end is inclusive, so the range holds end - start + 1 rows. For start 0 and end 9, result
        // needs at least 10 slots.
        require(end - start < result.size)
        val serializer = _serializers[dimensionIndex]
        val firstDataIndex = serializer.firstDataIndex
        val secondDataIndex = serializer.secondDataIndex
        // Rows are fixed-size, so row start begins at start * entryBytes. Only the one or two ints
        // this dimension uses are refreshed in the shared array before each decode.
        var pos = start* this.entryBytes
        val data = this._zipData
        val buff = this.buffer
        for (i in 0..(end - start).toInt()) {
            // Shifting left by 2 turns an int index into a byte offset, so index 2 becomes byte 8
            // within the row.
            data[firstDataIndex] = buff.getInt(pos+(firstDataIndex shl 2))
            if(secondDataIndex >= 0)
                data[secondDataIndex] = buff.getInt(pos+(secondDataIndex shl 2))
            result[i] = serializer.decode(data)
            pos += this.entryBytes
        }
    }

    private class SimpleDimensionKeys(cube:Cube, private val data:IntArray,
                                      private val serializers: Array<ZipIntSerializer>):DimensionKeysBase(cube)
    {
        /**
         * The array getter reuses this cache, so callers get the same array back and it is
         * overwritten on the next access.
         */
        private val arrayCache = IntArray(this.count)
        override operator fun get(dimensionIndex:Int): Int {
            // This decodes live from the shared data, so the value reflects whichever row was last
            // read or written.
            return serializers[dimensionIndex].decode(data)
        }

        override val array: IntArray get() {

            for (i in 0 until this.count) {
                arrayCache[i]= this[i]
            }
            return arrayCache
        }
    }
}
