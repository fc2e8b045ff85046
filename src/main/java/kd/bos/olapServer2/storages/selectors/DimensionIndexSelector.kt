/*
 * Keeps a cube's dimension index in step with metadata: the index format of the dimension involved
 * decides how the index is built or updated, and a format with no handler ends in a not-supported
 * exception. Creating a dimension is replayed as creating its first member.
 */
package kd.bos.olapServer2.storages.selectors

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.DropMemberEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.tools.Res

internal class DimensionIndexSelector(
    bufferProvider: IByteBufferProvider,
    ctx:SelectorContext= SelectorContext()
) :SelectorBase(bufferProvider,ctx)
{
    fun getOrCreate(cube:Cube):IMutableList<IDimensionKeys>{
        // Only the first dimension's format is consulted; a cube with no dimensions yields a null
        // format, which reaches the else branch and throws.
        val dim=if(cube.dimensions.count==0) null else cube.dimensions[0]
        when(val indexFormat = dim?.indexFormat){
            "TODO" -> TODO() // create dim index with this->create()
            else -> throw Res.getNotSupportedException(Res.CommonException_8, indexFormat)
        }
    }

    /**
     * Events other than dimension creation, member creation and member drop are ignored.
     */
    fun bind(event: MetadataEvent){
        if(event is CreateDimensionEvent){
            when(event.dimBuilder.indexFormat){
                "TODO" -> TODO() // handle this event to update index
            }

            // Assumes the new dimension has at least one member; the flag is true only when that
            // member's name matches the default member builder's name.
            var member=event.dimBuilder.members[0]
            var needCreateDimIndex = member.name == (event.defaultMemberBuilder?.name ?: "")
            var eventBuilder= CreateMemberEvent(
                event.dimBuilder,
                member,
                event.rowCount,
                needCreateDimIndex
            )
            onMemberChangeBind(eventBuilder,event.dimBuilder.indexFormat)
        }

        else if(event is CreateMemberEvent){
            onMemberChangeBind(event,event.dimBuilder.indexFormat)
        }

        else if(event is DropMemberEvent){
            onMemberChangeBind(event,event.dimension.indexFormat)
        }
    }

    private fun onMemberChangeBind(event: MetadataEvent,indexFormat:String?){
        when(indexFormat){
            "TODO" -> TODO() // handle this event to update index
            else -> throw Res.getNotSupportedException(Res.CommonException_8, indexFormat)
        }
    }
}
