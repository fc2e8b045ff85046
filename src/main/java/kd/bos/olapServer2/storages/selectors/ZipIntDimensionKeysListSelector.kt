/*
 * Opens a cube's ZipInt-compressed dimension keys list from keys.dat: the fixed head layout reads
 * the list metadata, the list is registered with the context's resource manager, and its row count
 * is checked against the context before it is returned.
 */
package kd.bos.olapServer2.storages.selectors

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.dataEntities.ZipIntSerializer
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.ZipIntDimensionKeysList
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.metadata.Cube

internal class ZipIntDimensionKeysListSelector (
    bufferProvider: IByteBufferProvider,
    ctx: SelectorContext = SelectorContext()
):SelectorBase(bufferProvider,ctx){

    fun getOrCreate(cube :Cube, serializers: Array<ZipIntSerializer>? = null): IMutableList<IDimensionKeys> {
        // The return inside this inline block leaves getOrCreate directly; if anything after put
        // throws, the registered list is closed.
        ctx.create {
            var serializers2=serializers?:
                ZipIntArraySerializerBuilder.createSerializer(cube);
            val resource = bufferProvider.create("keys.dat", false)
            val buffer = resource.open(headItems)
            val ic= ListMetadata(buffer, headItems)

            // The cast fails unless the provider returns a dynamic buffer resource.
            val list= put(ZipIntDimensionKeysList(
                    cube,
                    serializers2,
                    ic,
                    resource as IDynamicByteBufferResource))
            ctx.checkRowCount(list.count, "keys.dat")

            return list;
       }
    }

    /**
     * Built when the selector is constructed, so the layout exists before getOrCreate runs.
     */
    private val headItems = ListMetadata.ListHeadFieldCollection(HeadFieldCollectionBuilder.build("Acme Shrek OLAP ZipInt"));

}
