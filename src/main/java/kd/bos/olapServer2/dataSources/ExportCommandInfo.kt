/*
 * Wraps the select command whose results are to be exported.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

class ExportCommandInfo(@JsonProperty("queryCommand") val queryCommand: SelectCommandInfo) : CommandInfo() {
}
