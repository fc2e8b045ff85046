/*
 * Stores hash-map entries keyed by a BigInteger as fixed-size rows: the hash code at offset 0, the
 * next link at 8, and from 16 the value as maxByteSize bytes of big-endian two's complement. One
 * scratch array, sized to maxByteSize, is reused by every read and write, so each call overwrites
 * what the previous one left there.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.math.BigInteger

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableListBigIntegerEntry(metadata: IListMetadata, res: IDynamicByteBufferResource, maxByteSize: Int) : AbstractMutableListEntryInRow<BigInteger, BigIntegerEntry>(metadata,res) {
    private val _valueCache: ByteArray = ByteArray(maxByteSize);
    override val entryBytes: Long = _valueCache.size + 16L;

    override fun readCore(pos: Long, hashcode: Long, next: Long): BigIntegerEntry {
        buffer.getByteArray(pos + 16, _valueCache);
        return BigIntegerEntry(hashcode, next, BigInteger(_valueCache));
    }

    override fun getValue(index: Long): BigInteger {
        buffer.getByteArray(index * entryBytes + 16, _valueCache);
        return BigInteger(_valueCache);
    }

    override fun createEntry(key: BigInteger, hashcode: Long, next: Long): BigIntegerEntry {
        return BigIntegerEntry(hashcode, next, key);
    }

    override fun addValue(pos: Long, value: BigIntegerEntry) {
        buffer.putLong(pos, value.hashCode);
        buffer.putLong(pos + 8, value.next);
        // The value is right-aligned and sign-extended: with maxByteSize 4, -2 becomes FF FF FF
        // FE, which BigInteger reads back as -2. A value longer than maxByteSize fails the
        // require.
        var j= _valueCache.size-1;
        val valueBytes = value.value.toByteArray();
        require(_valueCache.size >= valueBytes.size);
        for(i in valueBytes.size-1 downTo 0) {
            _valueCache[j--] = valueBytes[i];
        }
        if(value.value.signum() < 0) {
            _valueCache.fill(-1, 0, j+1);
        }
        else {
            _valueCache.fill(0, 0, j+1);
        }
        buffer.putByteArray(pos + 16, _valueCache);
    }

    override fun updateValue(pos: Long, value: BigIntegerEntry) {
        throw NotSupportedException();
    }
}
