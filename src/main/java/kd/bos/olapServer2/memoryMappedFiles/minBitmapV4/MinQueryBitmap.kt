/*
 * Opens a stored bitmap for reading, located by member, uuid or container name, and exposes
 * scanning and an emptiness check. Each create overload returns EmptyQueryBitmap when nothing is
 * stored under the key. Otherwise it wraps the segment info list in an
 * ImmutableListSegmentInfoFacade, which both MinImmutableBitmap and the scanner read.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.UUID

import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableUnFixedSegmentContainer
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.EmptyQueryBitmap
import kd.bos.olapServer2.storages.CubeBigContainerResource

class MinQueryBitmap(
    private val segmentInfoList: ImmutableListSegmentInfoFacade,
    container: IMutableUnFixedSegmentContainer,
) : MinImmutableBitmap(segmentInfoList, container), IQueryBitmap {
    companion object {
        fun create(
            resource: CubeBigContainerResource,
            member: Member,
        ): IQueryBitmap {
            return create(resource, member.globalID)
        }

        fun create(
            resource: CubeBigContainerResource,
            uuid: UUID,
        ): IQueryBitmap {
            // A null from tryGetMetadata means nothing was ever written for this uuid; when
            // metadata is present, both parts are cast to non-null.
            val t: Pair<IListMetadata?, IOffsetMetadata?> = resource.uuidMap.tryGetMetadata(uuid) ?: return EmptyQueryBitmap
            val listMetadata = t.first as IListMetadata
            val offsetMetadata = t.second as IOffsetMetadata
            val segmentInfoList = ImmutableListSegmentInfoFacade(
                ImmutableListSegmentInfo(
                    listMetadata,
                    ContainerByteBufferResource(resource.indexKeyContainer, offsetMetadata) as IDynamicByteBufferResource
                )
            )
            return MinQueryBitmap(segmentInfoList, resource.indexDataContainer)
        }

        fun create(
            resource: CubeBigContainerResource,
            name: String,
        ): IQueryBitmap {
            // isExist decides between reading the container's metadata, byte resource and data, or
            // returning the empty bitmap.
            val t = resource.getOrCreateSingleBitmapContainer(name)
            return if (t.isExist) {
                MinQueryBitmap(
                    ImmutableListSegmentInfoFacade(
                        ImmutableListSegmentInfo(
                            t.metadata,
                            t.byteResource as IDynamicByteBufferResource
                        )
                    ),
                    t.data
                )
            } else {
                EmptyQueryBitmap
            }
        }
    }

    override val indexScanner: IIndexScanner get() {
        // A new scanner on every access, since each scanner keeps its own scratch entry.
        return MinIndexScanner(segmentInfoList)
    }

    override fun afterValueIsZero(start: Long): Boolean {
        // Only a start of 0 is accepted; the answer is true when the facade reports a validCount
        // of zero.
        require(start == 0L)
        return segmentInfoList.validCount == 0L
    }
}
