/*
 * Defines a health report that adds optional tags, key-value data and a forbidPrivilege value, and
 * also serves as an access strategy so a container can register it with the access strategy
 * collection. Jackson builds it from JSON through the annotated constructor.
 */
package kd.bos.olapServer2.monitorReports

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.security.IAccessStrategy
import kd.bos.olapServer2.tools.getCurrentTime

class HealthReport @JsonCreator constructor(
        @JsonProperty("id") id: String,
        @JsonProperty("cube") cube: String?,
        @JsonProperty("message") message: String,
        @JsonProperty("level") level: HealthReportLevel,
        @JsonProperty("tags") var tags: Set<String>?,
        @JsonProperty("data") var data: Map<String, String>?,
        @JsonProperty("forbidPrivilege") override var forbidPrivilege: Int,
        @JsonProperty("date") date: String?) : PlainHealthReport(id, cube, message, level, date), IAccessStrategy {
    /**
     * Convenience form with no tags or data, stamped with the current time.
     */
    constructor(id: String, cube: String?, message: String, level: HealthReportLevel, forbidPrivilege: Int) : this(id, cube, message, level, null, null, forbidPrivilege, getCurrentTime())
}
