/*
 * Wraps an index map keyed by Long so it acts as a set and index map over virtual keys. The
 * ILongConverter maps each virtual key to a long with toX, and maps stored longs back with toY.
 * Every operation delegates to the source, so indexes, counts and flushing behave exactly as the
 * source's do.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IGetOrAddStrategy
import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IMutableSet

class HashLongKeysSet<TVirtualKey>(private val converter: ILongConverter<TVirtualKey>,
        private val source: IMutableIndexMap<Long>) : IMutableSet<TVirtualKey>, IMutableIndexMap<TVirtualKey>,
    Flushable {
    /**
     * Returns false only when the source gives a negative index.
     */
    override fun getOrPut(key: TVirtualKey): Boolean {
        return source.getOrAdd(converter.toX(key)) >=0
    }

    override fun contains(key: TVirtualKey): Boolean {
        return source.getKeyIndex(converter.toX(key)) >= 0
    }

    override fun getOrAdd(key: TVirtualKey, strategy: IGetOrAddStrategy?): Long {
        return source.getOrAdd(converter.toX(key), strategy)
    }

    override fun add(key: TVirtualKey): Long {
        return source.add(converter.toX(key))
    }

    override fun getKey(index: Long): TVirtualKey {
        return converter.toY(source.getKey(index))
    }

    override fun getKeyIndex(key: TVirtualKey): Long {
        return source.getKeyIndex(converter.toX(key))
    }

    override val count: Long
        get() = source.count

    /**
     * Does nothing unless the source also implements Flushable.
     */
    override fun flush() {
        if (source is Flushable) source.flush()
    }
}
