/*
 * Applies cube metadata changes to the stored row data. bind routes each event type to a handler,
 * and most handlers queue work on the event's before or core callbacks instead of running at once.
 * Rows below pool.splitCount are handled through per-dimension int lists and member bitmaps. Rows
 * from splitCount to rowCount are handled as full key tuples, which are rewritten into fresh
 * containers when a dimension is added or dropped. Member drops only check whether any row still
 * uses the members.
 */
package kd.bos.olapServer2.storages

import java.io.Flushable
import java.util.BitSet

import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.collections.SplitQueryBitmap
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.IValidListMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.VirtualQueryBitmap
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListLargeByteOffset
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.DropDimensionEvent
import kd.bos.olapServer2.metadata.events.DropMemberEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.query.OrQueryBitmap
import kd.bos.olapServer2.tools.Res

internal class CubeMetadataBinding(val pool:CubeResourcePool){
    /**
     * Events of any other MetadataEvent subtype match no branch and are ignored.
     */
    fun bind(event: MetadataEvent) {
        when(event){
            is DropMemberEvent->dropMemberBind(event)
            is DropDimensionEvent->dropDimensionBind(event)
            is CreateMemberEvent->createMemberBind(event)
            is CreateDimensionEvent->createDimensionBind(event)
        }
    }

    private fun createDimensionBind(event: CreateDimensionEvent) {
        event.core {
            val defaultMemberBuilder = event.defaultMemberBuilder
            val rowCount = pool.rowCount
            // An empty cube needs no back-fill, so the default member is only required once rows
            // exist.
            if(rowCount<=0) return@core
            require(defaultMemberBuilder!=null)
            val splitCount = pool.splitCount
            val dataStorage = pool.dataStorage
            val sr = pool.sharedResource
            val dim = event.dimBuilder.build()
            val dimensionPosition = dim.position
            // memberPosition is the value every existing row receives for the new dimension.
            val memberPosition = dim.members[defaultMemberBuilder.name].position

            val zipDimensionList = dataStorage.createZipMutableListInt(dim)
            // A 65536-entry chunk holding the default member's position is appended once per whole
            // 65536 rows of splitCount; a splitCount of 131072 gives two chunks.
            val intArray = IntArray(65536)
            for (i in intArray.indices) {
                intArray[i]=memberPosition
            }
            for (i in 0 until (splitCount / 65536)) {
                zipDimensionList.add(intArray)
            }
            if(zipDimensionList is Flushable)
                zipDimensionList.flush()
            val bitmap = dataStorage.createMutableBitmap(defaultMemberBuilder.globalID)
            // 256 longs of -1 set 256*64 = 16384 bits, so the loop below writes splitCount/16384
            // full blocks, each starting at long offset i*256.
            val longArray = LongArray(256)
            for (i in longArray.indices) {
                longArray[i] = -1L
            }
            val ls1 = LongArray(4)
            for (i in ls1.indices) {
                ls1[i] = -1L
            }

            // Four -1 longs give a BitSet with all 256 bits set, one for each long of the block
            // passed to update.
            val bitSet = BitSet.valueOf(ls1)
            for (i in 0 until (splitCount / 16384)) {
                bitmap.update(i * 256, longArray, bitSet)
            }
            if(bitmap is Flushable)
                bitmap.flush()

            // oldList is opened before the shared key metadata is reset. The reset sets validCount
            // to 0 and start to splitCount/65536, which is 2 for a splitCount of 131072, so the
            // rewritten key list begins empty at that segment.
            val oldList = dataStorage.createUnzipMutableListDimensionKeys(rowCount)
            sr.mainUnzipKeyMetadata.validCount=0
            sr.mainUnzipKeyMetadata.start = pool.splitCount / 65536
            val oldDimensionCount = pool.cube.dimensions.count
            val newDimensionCount = oldDimensionCount+1
            val bigContainerStorage = CubeBigContainerStorage(sr.bufferProvider)
            // Both containers are sized for the widened key, which has one more dimension than the
            // cube currently reports.
            val mainUnzipKeyContainer: IMutableFullSegmentContainer = bigContainerStorage.createMainUnzipKeyContainer(newDimensionCount)
            val mainUnzipDataContainer: IMutableFixedSegmentContainer = bigContainerStorage.createMainUnzipDataContainer(newDimensionCount)
            val newSegmentIndex = MinMutableListLargeByteOffset(sr.mainUnzipKeyMetadata as IValidListMetadata,mainUnzipKeyContainer as IDynamicByteBufferResource)
            val newList = MinMutableListDimensionKeys(newDimensionCount, newSegmentIndex as IMutableListLong, VirtualListMetadata(splitCount) as IListMetadata, mainUnzipDataContainer)
            // Each row from splitCount up to rowCount is copied through AddOneDimensionKey, so no
            // widened copy of the key is built first.
            for (i in splitCount until rowCount) {
                newList.add(AddOneDimensionKey(oldList[i],dimensionPosition,memberPosition))
            }

            newList.flush()
        }
    }

    // View of the source keys with addMember inserted at dimension position addDimension
    private class AddOneDimensionKey(private val source: IDimensionKeys,private val addDimension:Int,private val addMember:Int) :IDimensionKeys{
        /**
         * For source [5,7] with addDimension 1 and addMember 0, indexes 0,1,2 give 5,0,7.
         */
        override fun get(dimensionIndex: Int): Int {
            return if(dimensionIndex > addDimension) source[dimensionIndex-1]
            else if(dimensionIndex == addDimension) addMember
            else source[dimensionIndex]
        }
        override val count: Int
            get() = source.count+1

        /**
         * The same array is returned and overwritten on every read, and it is reallocated only
         * when count changes; a caller that keeps it sees later values.
         */
        private var arrayCache:IntArray = emptyIntArray
        override val array: IntArray
            get() {
                if(arrayCache.size!=count){
                    arrayCache = IntArray(count){get(it)}
                }else{
                    for (i in 0 until count)
                        arrayCache[i] = get(i)
                }
                return arrayCache
            }
    }

    // View of the source keys with the dimension at position deleteDimension left out
    private class DeleteOneDimensionKey(private val source: IDimensionKeys,private val deleteDimension:Int) :IDimensionKeys{
        /**
         * For source [5,0,7] with deleteDimension 1, indexes 0,1 give 5,7.
         */
        override fun get(dimensionIndex: Int): Int {
            return if(dimensionIndex>=deleteDimension) source[dimensionIndex+1]
            else source[dimensionIndex]
        }
        override val count: Int
            get() = source.count-1

        /**
         * Like AddOneDimensionKey, the returned array is shared between reads.
         */
        private var arrayCache:IntArray = emptyIntArray
        override val array: IntArray
            get() {
                if(arrayCache.size!=count){
                    arrayCache = IntArray(count){get(it)}
                }else{
                    for (i in 0 until count)
                        arrayCache[i] = get(i)
                }
                return arrayCache
            }
    }

    private fun dropDimensionBind(event: DropDimensionEvent) {
        // rowCount and splitCount are read when the handler is bound, not when the callbacks later
        // run.
        val rowCount = pool.rowCount
        val splitCount = pool.splitCount
        event.before {
            if(pool.rowCount==0L)
                return@before
            val dataStorage = pool.dataStorage
            // Any nonzero value in the dimension's list clears onlyDefaultMember, and the scan
            // stops at the first one.
            val list = dataStorage.createImmutableListInt(event.dimension,splitCount,rowCount)
            for (i in 0 until list.count) {
                if(list[i]!=0){
                    event.onlyDefaultMember = false
                    return@before
                }
            }
        }
        event.core {
            // A rebuild or an empty cube skips the key rewrite.
            if(event.isRebuild || pool.rowCount==0L)
                return@core

            val dataStorage = pool.dataStorage
            val sr = pool.sharedResource
            val oldList = dataStorage.createUnzipMutableListDimensionKeys(rowCount)
            sr.mainUnzipKeyMetadata.validCount=0
            sr.mainUnzipKeyMetadata.start = pool.splitCount / 65536
            // The narrowed key has one dimension fewer than the cube before the drop.
            val newDimensionCount = pool.cube.dimensions.count-1
            val bigContainerStorage = CubeBigContainerStorage(sr.bufferProvider)
            val mainUnzipKeyContainer: IMutableFullSegmentContainer = bigContainerStorage.createMainUnzipKeyContainer(newDimensionCount)
            val mainUnzipDataContainer: IMutableFixedSegmentContainer = bigContainerStorage.createMainUnzipDataContainer(newDimensionCount)
            val newSegmentIndex = MinMutableListLargeByteOffset(sr.mainUnzipKeyMetadata as IValidListMetadata,mainUnzipKeyContainer as IDynamicByteBufferResource)
            val newList = MinMutableListDimensionKeys(newDimensionCount, newSegmentIndex as IMutableListLong, VirtualListMetadata(splitCount) as IListMetadata, mainUnzipDataContainer)
            for (i in splitCount until rowCount) {
                // Each row from splitCount up to rowCount is rewritten through
                // DeleteOneDimensionKey, which leaves out the dropped dimension's column.
                newList.add(DeleteOneDimensionKey(oldList[i],event.dimension.position))
            }
            newList.flush()
        }
    }

    /**
     * Creating a member changes no stored rows.
     */
    private fun createMemberBind(event: CreateMemberEvent) {
    }

    private fun dropMemberBind(event: DropMemberEvent) {
        val splitCount = pool.splitCount
        val rowCount = pool.rowCount
        // Members of the partition dimension are not checked here.
        if(event.isPartitionDimension)return
        event.before {
            val dimension = event.dimension
            val members = event.dropMembers
            // The positions of all dropped members form the whitelist used to scan the dimension's
            // values.
            val matcher = NumberSetFilter(64)
            for (member in members) {
                matcher.add(member.position)
            }
            val secondBitmap = VirtualQueryBitmap(
                pool.dataStorage.createImmutableListInt(dimension, splitCount, rowCount),
                matcher.getWhiteListFilter()
            )
            // With rows below the split and fewer than seven members, the members' bitmaps (ORed
            // when there are several) answer for rows below splitCount, and the list scan answers
            // for the rest. Otherwise the list scan alone is used.
            val queryBitmap = if (splitCount != 0L && members.size < 7) {
                val firstBitmap = if (members.size == 1) {
                    pool.dataStorage.createQueryBitmap(members[0].globalID)
                } else {
                    OrQueryBitmap(
                        (Array(members.size) {
                            val member = members[it]
                            pool.dataStorage.createQueryBitmap(member.globalID)
                        })
                    )
                }
                SplitQueryBitmap(firstBitmap,secondBitmap, splitCount)
            } else
                secondBitmap
            // A true result from afterValueIsZero(0) ends the check without marking or throwing.
            if (queryBitmap.afterValueIsZero(0)) {
                return@before
            }
            // A referenced member is either marked on the event or refused with an error naming
            // the dimension and the dropped members.
            if (event.allowDropMemberWhenRowReferenced) {
                event.markHasReference()
            } else {
                throw Res.getRuntimeException(
                    Res.MemberMetadataCommandException_3,
                    dimension.name,
                    members.joinToString { it.name }
                )
            }
        }
    }

}
