/*
 * Anything in the metadata model that is identified by a name.
 */
package kd.bos.olapServer2.metadata

interface IMetadataItem {
    val name: String
}
