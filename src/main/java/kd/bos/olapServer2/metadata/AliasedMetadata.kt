/*
 * Base class for named metadata items that also carry a collection of aliases.
 */
package kd.bos.olapServer2.metadata

abstract class AliasedMetadata(xId: Int, name: String, override val aliases: Collection<String>
) : NamedMetadata(xId, name), IAliasedItem
