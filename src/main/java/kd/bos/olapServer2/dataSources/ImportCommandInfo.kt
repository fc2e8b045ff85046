package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 描述：导入数据单元
 */
class ImportCommandInfo @JsonCreator constructor(
    @JsonProperty("saveCommand") val saveCommand: SaveCommandInfo) : CommandInfo() {
}
