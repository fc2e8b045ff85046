/*
 * Base for metadata carrying an id and a fixed, non-overridable name.
 */
package kd.bos.olapServer2.metadata

abstract class NamedMetadata(xId: Int, Name: String) : AbstractMetadata(xId), IMetadataItem
{
    final override val name: String = Name
}
