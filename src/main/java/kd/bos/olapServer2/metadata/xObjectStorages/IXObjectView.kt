/*
 * Declares a view that exposes the XObject behind it as x.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

interface IXObjectView {
    val x : XObject
}
