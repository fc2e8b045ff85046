package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.xObjectStorages.XObject

internal class CubeBuilderUpdateToXObjectClosure(private val targetNameSet:HashSet<String>,private val source: HashMap<String, String>):Function1<XObject,Boolean>{
    // Returns true when the source has no value for the item; otherwise syncs the item's value and returns false.
    override operator fun invoke(it: XObject):Boolean{
        val targetItem = PropertyValueBuilder(it)
        // The name is recorded before the lookup, so the set lists every visited item, even those
        // the source lacks.
        targetNameSet.add(targetItem.name)
        val sourceValue = source[targetItem.name]
        return if (sourceValue == null) true
        else {
            // Assign only when the value actually differs.
            if (sourceValue != targetItem.value) targetItem.value = sourceValue
            false
        }
    }
}
