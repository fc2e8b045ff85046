/*
 * A mutable record for one dictionary slot, holding two ids and the next-entry index.
 */
package kd.bos.olapServer2.memoryMappedFiles.xObjects

class XObjectEntry(var objectId: Int, var fieldId: Int, var next: Long) {
}
