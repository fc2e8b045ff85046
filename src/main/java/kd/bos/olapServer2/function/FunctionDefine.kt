/*
 * Name and description pair; the no-argument constructor lets Jackson create it with empty strings
 * before filling fields.
 */
package kd.bos.olapServer2.function

import com.fasterxml.jackson.annotation.JsonCreator

class FunctionDefine(var name: String, var description: String) {

    @JsonCreator
    constructor() : this("", "")
}
