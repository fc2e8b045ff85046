/*
 * A container filter with the keyword "or" that accepts keys matched by any child.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * At least one filter are meets
 */
class OrFilter : ContainerFilter() {
    override val keyword:String
        get(){ return "or" }

    override fun match(keys: IDimensionKeys):Boolean{
        // Stops at the first match; an empty OrFilter matches nothing.
        for(item in children){
            if(item.match(keys))
                return true
        }
        return false
    }
}
