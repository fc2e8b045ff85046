/*
 * Hands out a cube's dimension keys as a mutable or a read-only list and reacts to metadata
 * events; both list getters build inside the context's create block, so anything they register
 * there is closed again if building throws.
 */
package kd.bos.olapServer2.storages.selectors

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.events.MetadataEvent

internal class DimensionDataSelector(
    bufferProvider: IByteBufferProvider,
    ctx :SelectorContext = SelectorContext()
) :SelectorBase(bufferProvider,ctx)
{
    fun getOrCreate(cube:Cube):IMutableList<IDimensionKeys>{
        return ctx.create{
            TODO()
        }
    }

    fun getOrCreateImmutableList(cube:Cube):IImmutableList<IDimensionKeys>{
        return ctx.create{
            TODO()
        }
    }

    fun bind(event: MetadataEvent) {
        TODO()
    }
}
