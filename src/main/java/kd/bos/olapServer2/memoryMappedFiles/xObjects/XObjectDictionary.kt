/*
 * Stores (objectId, fieldId, value) triples in a persistent chained hash table that hashes on
 * objectId alone. A bucket array holds the index of each chain's first entry, or -1 for an empty
 * chain. Each entry records its two ids and the index of the next entry in its chain. A value list
 * kept at the same indices stores the values in a byte heap. Removed slots are chained into a free
 * list, whose head lives in the entry metadata, and later adds reuse them. Iterators either walk
 * one objectId's chain or scan every live slot, and flush bumps the change version and writes the
 * parts out only after a mutation.
 */
package kd.bos.olapServer2.memoryMappedFiles.xObjects

import java.io.Flushable

import kd.bos.olapServer2.collections.HashHelpers
import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.Encoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.HeapByteMetadata
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IEncoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IMutableHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableCanSetListAny
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.rowIndex4Ints.MutableArrayLong4Int

class XObjectDictionary(
    private val buckets: IMutableArrayLong,
    private val entriesMetadata: XObjectEntryMetadata,
    entriesRes: IDynamicByteBufferResource,
    heap: IMutableHeapByteContainer,
    encoding: IEncoding = Encoding()
) : Flushable {

    /**
     * Entries and valueList must grow in lockstep so that entry index i and value index i refer to
     * the same triple; the value list is built over a long list taken from the entries.
     */
    private val entries = MutableListXObjectEntry(entriesMetadata, entriesRes)
    private val valueList = MutableCanSetListAny(entries.createListLong(), heap, encoding)

    /**
     * The first add on an empty table calls this; every slot starts at -1, meaning an empty chain.
     */
    private fun initialize() {
        val size = HashHelpers.getPrime(0)
        buckets.resize(size)
        buckets.fill(-1)
    }

    /**
     * Rehashing rebuilds every chain from scratch: buckets are cleared to -1, then each live entry
     * is pushed onto the front of its new bucket's chain. Freed slots (objectId -1) are skipped,
     * so their next fields stay intact as free-list links.
     */
    private fun resize() {
        val currentLength = buckets.length
        val size = HashHelpers.expandPrime4Long(currentLength)
        buckets.resize(size)
        buckets.fill(-1)

        var i = 0L
        val count = entries.count
        while (i < count) {
            val b = i++
            val entry = entries[b]
            if (entry.objectId != -1) {
                // Masking the sign bit keeps the bucket non-negative for negative objectIds; for
                // example, -3 becomes 2147483645 before the modulo.
                val bucket = (entry.objectId and 0x7FFFFFFF) % size
                entries.setEntryNext(b, buckets[bucket])
                buckets[bucket] = b
            }
        }
    }

    /**
     * Reserves count consecutive field ids starting at the stored counter; for example,
     * lastCustomFieldId 10 with count 3 returns 10..12 and stores 13. A count of zero returns an
     * empty range without marking dirty, and a negative count fails the require.
     */
    fun incrementFieldId(count: Int): IntProgression {
        if (count == 0)
            return IntRange.EMPTY

        require(count > 0)

        val stateId = entriesMetadata.lastCustomFieldId
        entriesMetadata.lastCustomFieldId = stateId + count
        _dirty = true

        return stateId until (stateId + count)
    }

    /**
     * Uses the same reservation scheme as incrementFieldId, applied to lastObjectId.
     */
    fun incrementXObjectId(count: Int): IntProgression {
        if (count == 0)
            return IntRange.EMPTY

        require(count > 0)

        val stateId = entriesMetadata.lastObjectId
        entriesMetadata.lastObjectId = stateId + count
        _dirty = true

        return stateId until (stateId + count)
    }

    /**
     * Reserves ids counting downward; for example, lastSpecialId -5 with count 3 returns -5, -6,
     * -7 and stores -8.
     */
    fun decrementSpecialId(count: Int): IntProgression {
        if (count == 0)
            return IntRange.EMPTY

        require(count > 0)

        val stateId = entriesMetadata.lastSpecialId
        entriesMetadata.lastSpecialId = stateId - count
        _dirty = true

        return stateId downTo (stateId - count + 1)
    }

    /**
     * There is no check for an existing (objectId, fieldId) pair, so repeated adds create separate
     * entries in the same chain, and each new entry becomes the chain head.
     */
    fun add(objectId: Int, fieldId: Int, value: Any?) {
        if (buckets.length == 0L)
            initialize()

        var bucket = (objectId and 0x7FFFFFFF) % buckets.length
        // A non-negative free-list head means a removed slot is available; it is popped and
        // overwritten instead of growing the lists.
        if (entriesMetadata.freeListHead >= 0) {
            val index = entriesMetadata.freeListHead
            entriesMetadata.freeListHead = entries[index].next
            entries[index] = XObjectEntry(objectId, fieldId, buckets[bucket])
            valueList[index] = value
            buckets[bucket] = index
        } else {
            val index = entries.count
            // grow the bucket table once the entries reach twice its length
            if (index ushr 1 >= buckets.length) {
                resize()
                // The bucket must be recomputed because the modulus changed.
                bucket = (objectId and 0x7FFFFFFF) % buckets.length
            }

            // Both appends must return the same new index; if they differ, the entry and value
            // lists have drifted apart and the require fails.
            require(entries.add(XObjectEntry(objectId, fieldId, buckets[bucket])) == valueList.add(value))
            buckets[bucket] = index
        }

        _dirty = true
    }

    /**
     * Replaces the value at an entry index, such as an iterator's entryIndex, without touching its
     * ids or its chain.
     */
    fun update(index: Long, value: Any) {
        valueList[index] = value
        _dirty = true
    }

    /**
     * Unlinks the entry by walking its objectId's chain while tracking the predecessor. It then
     * clears the value, marks the slot with ids -1 and pushes it onto the free list. If the index
     * is not found in that chain, only the dirty flag changes.
     */
    fun remove(index: Long) {
        val removeEntry = entries[index]
        val bucket = (removeEntry.objectId and 0x7FFFFFFF) % buckets.length
        var last = - 1L
        var i = buckets[bucket]
        while (i >= 0L) {
            if (i == index) {
                // A negative predecessor means the entry is the chain head, so the bucket itself
                // must point past it.
                if (last < 0) {
                    buckets[bucket] = entries[i].next
                } else {
                    entries.setEntryNext(last, entries[i].next)
                }
                valueList[index] = null
                entries[i] = XObjectEntry(-1, -1, entriesMetadata.freeListHead)
                entriesMetadata.freeListHead = i
                break
            }

            last = i
            i = entries[i].next
        }

        _dirty = true
    }

    /**
     * Lookups hash only the objectId, so the iterator walks the whole bucket chain and filters
     * with match, because colliding objectIds share a chain.
     */
    fun createEntryIterator(objectId: Int, fieldId: Int): IEntryIterator {
        return EntryIteratorByObjectIdAndFieldId(objectId, fieldId)
    }

    fun createEntryIterator(objectId: Int): IEntryIterator {
        return EntryIteratorByObjectId(objectId)
    }

    fun createEntryIterator(): IEntryIterator {
        return AllFieldValuesEntryIterator()
    }

    interface IEntryIterator: IIterator {
        val entryIndex: Long
        val objectId: Int
        val fieldId: Int
        fun getValue(): Any?
    }

    /**
     * A single reusable XObjectEntry serves as the cursor. Its next field is seeded with the
     * bucket head, so the first next() call starts at the chain's first entry, and each step reads
     * the current slot into it with entries.fill.
     */
    private abstract inner class LinkedEntryIterator(matchObjectId: Int): IEntryIterator {
        private var index: Long
        private val entry: XObjectEntry

        override val entryIndex get() = index

        init {
            // objectId -1 marks freed slots, so it is not looked up; an empty bucket table yields
            // no results.
            index = if (buckets.length == 0L || matchObjectId == -1)
                - 1L
            else
                buckets[(matchObjectId and 0x7FFFFFFF) % buckets.length]
            entry = XObjectEntry(-1, -1, index)
        }

        /**
         * Advances until an entry satisfies match or the chain ends at a negative index; objectId
         * and fieldId reflect the last entry read.
         */
        override fun next(): Boolean {
            index = entry.next
            while (index >= 0L) {
                entries.fill(index, entry)
                if (match()) {
                    return true
                } else {
                    index = entry.next
                }
            }

            return false
        }

        abstract fun match(): Boolean

        override val objectId get() = entry.objectId

        override val fieldId get() = entry.fieldId

        override fun getValue() = valueList[index]
    }

    /**
     * Scans every slot by index rather than following chains, so results come in storage order.
     */
    private inner class AllFieldValuesEntryIterator: IEntryIterator {
        private var index = -1L
        private val entry = XObjectEntry(-1, -1, -1)
        /**
         * The entry count is captured at creation, so entries appended later are not visited.
         */
        private val size = entries.count

        override val entryIndex get() = index

        override fun next(): Boolean {
            index += 1
            while (index < size) {
                entries.fill(index, entry)
                // Freed slots carry objectId -1 and are skipped here, as is any other negative
                // objectId.
                if (entry.objectId >= 0)
                    return true
                index += 1
            }

            return false
        }

        override val objectId get() = entry.objectId

        override val fieldId get() = entry.fieldId

        override fun getValue() = valueList[index]

    }

    private inner class EntryIteratorByObjectId(private val matchObjectId: Int): LinkedEntryIterator(matchObjectId) {
        override fun match() = objectId == matchObjectId
    }

    private inner class EntryIteratorByObjectIdAndFieldId(
        private val matchObjectId: Int,
        private val matchFieldId: Int) : LinkedEntryIterator(matchObjectId) {

        override fun match() = objectId == matchObjectId && fieldId == matchFieldId

    }

    private inner class EntryIteratorByObjectIdAndFieldIdAndValue(
        private val matchObjectId: Int,
        private val matchFieldId: Int,
        private val matchValue: Any) : LinkedEntryIterator(matchObjectId) {

        override fun match() = objectId == matchObjectId && fieldId == matchFieldId && getValue() == matchValue
    }

    /**
     * Delegates to the entry metadata; setting it does not mark the dictionary dirty.
     */
    var metadataVersion: Version
        get() = entriesMetadata.metadataVersion
        set(value) {
            entriesMetadata.metadataVersion = value
        }

    /**
     * flush increments this version, so it changes between flushed states.
     */
    val changeVersion get() = entriesMetadata.version

    private var _dirty = false

    /**
     * Does work only after a mutation since the last flush. The version is bumped only when
     * entries.dirty reads false; then each part that implements Flushable is written, and parts
     * that do not are skipped.
     */
    override fun flush() {
        if (_dirty) {
            if (false == entries.dirty)
                entriesMetadata.version += 1

            (buckets as? Flushable)?.flush()
            (entries as? Flushable)?.flush()
            (valueList as? Flushable)?.flush()
            _dirty = false
        }
    }

    companion object {
        /**
         * Opens three resources from the provider (buckets, entries and the value heap), each with
         * its own header layout, and wires them into a dictionary with the default encoding. The
         * buckets, entries and heap resources are cast to IDynamicByteBufferResource, so any other
         * resource type makes the cast fail.
         */
        fun create(provider: IByteBufferProvider, isReadonly: Boolean): XObjectDictionary {

            val bucketsRes = provider.create("cube.metaB2", isReadonly)
            val bucketsHeadBuilder = HeadFieldCollectionBuilder.build("Kingdee Shrek OLAP Metadata Buckets")
            val bucketsHeadItems = ArrayMetadata.ArrayHeadFieldCollection(bucketsHeadBuilder)
            val bucketsMetadata = ArrayMetadata(bucketsRes.open(bucketsHeadItems), bucketsHeadItems)
            val buckets = MutableArrayLong4Int(bucketsMetadata, bucketsRes as IDynamicByteBufferResource)

            val entriesRes = provider.create("cube.metaE2",isReadonly)
            val entriesMetadata = XObjectEntryMetadata(entriesRes.open(XObjectEntryMetadata.xObjectEntityHeadItems))

            val heapByteRes = provider.create("cube.metaH2", isReadonly)
            val byteHeadBuilder = HeadFieldCollectionBuilder.build("Kingdee Shrek OLAP Metadata Heap Byte")
            val heapByteItems = HeapByteMetadata.HeapByteHeadFieldCollection(byteHeadBuilder)
            val heapByteMetadata = HeapByteMetadata(heapByteRes.open(heapByteItems), heapByteItems, true)
            val heapByte = MutableHeapByteContainer(heapByteMetadata, heapByteRes as IDynamicByteBufferResource)

            return XObjectDictionary(
                buckets = buckets,
                entriesMetadata = entriesMetadata,
                entriesRes = entriesRes as IDynamicByteBufferResource,
                heap = heapByte
            )
        }
    }
}
