/*
 * A metadata object that pairs an xId with a collection of dimension filters.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataSources.XDimensionFilterCollection

class XValidSet(xId: Int, val filterItems: XDimensionFilterCollection) : AbstractMetadata(xId) {
}
