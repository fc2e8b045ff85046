/*
 * Command payload carrying an ordered levels list for JSON; addLevel appends one level and returns
 * the same object for chaining.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

class BatchCommandInfo : CommandInfo() {
    @JsonProperty("levels")
    val levels: MutableList<Level> = ArrayList()

    fun addLevel(level: Level): BatchCommandInfo {
        levels.add(level)
        return this
    }
}
