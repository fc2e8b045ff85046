/*
 * Base health report with an id, optional cube, message, level and date, which Jackson can build
 * from JSON.
 */
package kd.bos.olapServer2.monitorReports

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.tools.getCurrentTime

open class PlainHealthReport @JsonCreator constructor(
        @JsonProperty("id") var id: String,
        @JsonProperty("cube") var cube: String?,
        @JsonProperty("message") var message: String,
        @JsonProperty("level") var level: HealthReportLevel,
        @JsonProperty("date") var date: String?) {
    /**
     * A missing date, as from JSON without one, is set to the construction time.
     */
    init {
        if (this.date == null) {
            this.date = getCurrentTime()
        }
    }
}
