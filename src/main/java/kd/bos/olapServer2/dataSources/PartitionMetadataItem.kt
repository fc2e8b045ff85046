/*
 * A metadata item with no extra fields, tagged partition.v1 in JSON.
 */
package kd.bos.olapServer2.dataSources

class PartitionMetadataItem @JvmOverloads constructor(
    name: String = "") : MetadataItem(name)
