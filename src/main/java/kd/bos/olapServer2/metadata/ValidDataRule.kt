/*
 * Named base for cube data-validity rules, built from an xId and a name.
 */
package kd.bos.olapServer2.metadata

abstract class ValidDataRule(
        xId: Int,
        override val name: String)
    : AbstractMetadata(xId),
        IMetadataItem
