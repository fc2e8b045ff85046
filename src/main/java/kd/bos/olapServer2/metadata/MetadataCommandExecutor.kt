/*
 * Routes one metadata command to the handler class for its metadata type and returns that
 * handler's result. The cube workspace is either given directly or found by cube name when run is
 * called. run checks the request and the workspace state before dispatching.
 */
package kd.bos.olapServer2.metadata

import java.nio.channels.ClosedChannelException

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

class MetadataCommandExecutor private constructor(
	private val metaCmdInfo: MetadataCommandInfo,
	private val olapWorkspace: OlapWorkspace,
	private val _cubeWorkspace: CubeWorkspace?,
	private val cubeName: String
)
{
	constructor(metaCmdInfo: MetadataCommandInfo, olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace)
		: this(metaCmdInfo, olapWorkspace, cubeWorkspace, cubeWorkspace.metadata.name)

	/**
	 * The workspace is looked up by name only inside run, so the cube need not be open when this
	 * executor is created.
	 */
	constructor(metaCmdInfo: MetadataCommandInfo, olapWorkspace: OlapWorkspace, cubeName: String)
		: this(metaCmdInfo, olapWorkspace, null, cubeName)

	fun run(): CellSet?
	{
		// Creating a cube is rejected here with IllegalArgumentException; every other action on a
		// cube passes.
		require(metaCmdInfo.metadataType != MetadataTypes.Cube || metaCmdInfo.action != CommandTypes.create)

		val cubeWorkspace = _cubeWorkspace ?: olapWorkspace.getCubeWorkspace(cubeName)
		// A closed workspace ends the command with ClosedChannelException before any handler runs.
		if (cubeWorkspace.isClosed)
		{
			throw ClosedChannelException()
		}

		// Unknown, Hierarchy, Level, Enums, EnumMember and Sandbox fall to the else branch and
		// throw NotSupportedException.
		return when (metaCmdInfo.metadataType)
		{
			MetadataTypes.Cube ->
				CubeMetadataCommand(metaCmdInfo, olapWorkspace, cubeWorkspace).execute()

			MetadataTypes.Dimension ->
				DimensionMetadataCommand(metaCmdInfo, olapWorkspace, cubeWorkspace).execute()

			MetadataTypes.Member ->
				MemberMetadataCommand(metaCmdInfo, olapWorkspace, cubeWorkspace).execute()

			MetadataTypes.Measure ->
				MeasureMetadataCommand(metaCmdInfo, olapWorkspace, cubeWorkspace).execute()

			MetadataTypes.Partition ->
				PartitionMetadataCommand(metaCmdInfo, olapWorkspace, cubeWorkspace).execute()

			// The AggFactor, AggShieldRule and ValidDataRule handlers receive no OlapWorkspace.
			MetadataTypes.AggFactor ->
				AggFactorMetadataCommand(metaCmdInfo, cubeWorkspace).execute()

			MetadataTypes.AggShieldRule ->
				AggShieldRuleMetadataCommand(metaCmdInfo, cubeWorkspace).execute()

			MetadataTypes.ValidDataRule ->
				ValidDataRuleMetadataCommand(metaCmdInfo, cubeWorkspace).execute()

			else ->
				throw NotSupportedException()
		}
	}
}
