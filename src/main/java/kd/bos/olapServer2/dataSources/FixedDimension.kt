package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 保存数据时固定的维度：维度名称及其唯一的成员
 */
class FixedDimension @JsonCreator constructor(
    @JsonProperty("name")
    var name: String,
    @JsonProperty("value")
    var value: String
)
