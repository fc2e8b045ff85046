/*
 * Kinds of metadata a command can target. MetadataCommandExecutor.run handles only some of them.
 */
package kd.bos.olapServer2.metadata

enum class MetadataTypes
{
    Unknown,
    Cube,
    Dimension,
    Hierarchy,
    Level,
    Measure,
    Member,
    Enums,
    EnumMember,
    Partition,
	AggFactor,
	AggShieldRule,
    ValidDataRule,
	Sandbox
}
