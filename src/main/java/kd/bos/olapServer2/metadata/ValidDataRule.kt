package kd.bos.olapServer2.metadata

abstract class ValidDataRule(
        xId: Int,
        override val Name: String)
    : AbstractMetadata(xId),
        IMetadataItem
