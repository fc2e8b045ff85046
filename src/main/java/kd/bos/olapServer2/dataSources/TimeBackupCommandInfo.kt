/*
 * Holds a time value and an ignoreIds string, both set through the Jackson constructor and mutable
 * afterwards.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class TimeBackupCommandInfo
@JsonCreator
constructor(
        @JsonProperty("time")
        var time: Long,
        @JsonProperty("ignoreIds")
        var ignoreIds: String
) : CommandInfo() {

}
