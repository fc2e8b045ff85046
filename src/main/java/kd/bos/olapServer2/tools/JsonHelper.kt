/*
 * Holds one shared Jackson ObjectMapper that leaves null properties out of serialized JSON, plus a
 * plain JsonFactory.
 */
package kd.bos.olapServer2.tools

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper

object JsonHelper {
    val mapper = ObjectMapper()
    val defaultFactory = JsonFactory()

    init {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }
}
