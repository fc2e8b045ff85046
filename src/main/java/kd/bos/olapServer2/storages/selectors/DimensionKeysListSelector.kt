/*
 * Front for a cube's dimension keys list; temporary lists come from a ZipInt selector that shares
 * this selector's buffer provider and context, so their row count is checked against the same
 * context.
 */
package kd.bos.olapServer2.storages.selectors

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntSerializer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.events.MetadataEvent

internal class DimensionKeysListSelector(
    bufferProvider: IByteBufferProvider,
    ctx: SelectorContext = SelectorContext()
) : SelectorBase(bufferProvider, ctx) {
    private fun getZipKeysListSelector(): ZipIntDimensionKeysListSelector {
        return create(::ZipIntDimensionKeysListSelector)
    }

    fun getOrCreate(cube :Cube): IMutableList<IDimensionKeys> {
        TODO()
    }

    /**
     * Passing null serializers lets the ZipInt selector build them from the cube.
     */
    fun getOrCreateTemp(cube :Cube, serializers: Array<ZipIntSerializer>? = null): IMutableList<IDimensionKeys> {
        return getZipKeysListSelector().getOrCreate(cube, serializers);
    }

    fun bind(event: MetadataEvent, isTemporary: Boolean = false) {
        // When isTemporary is true, the event is not handled here.
        if (!isTemporary) {
            TODO()
        }
    }
}
