/*
 * Lists the value types an XField can convert or check.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

enum class XFieldType
{
    Int32,
    Boolean,
    String,
    UUID,
    XObject,
    List
}
