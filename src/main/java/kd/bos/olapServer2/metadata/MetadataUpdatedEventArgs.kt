/*
 * Data for a metadata update: transaction id, command, and an optional recovery file name.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataSources.CommandInfo

class MetadataUpdatedEventArgs(
	val transactionId: Long,
	val commandInfo: CommandInfo,
	val recoveryFileName: String? = null)
