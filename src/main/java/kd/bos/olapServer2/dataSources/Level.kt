/*
 * A named level that lists dependency names and collects CommandInfo entries in insertion order.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

class Level @JvmOverloads constructor(@JsonProperty("name") var name: String? = null) {
    @JsonProperty("dependencies")
    var dependencies: Array<String>? = null

    @JsonProperty("commands")
    public val commands: MutableList<CommandInfo> = mutableListOf()

    /**
     * Returns this level so that several commands can be added in one chain.
     */
    fun addCommand(commandInfo: CommandInfo):Level {
        commands.add(commandInfo)
        return this;
    }
}
