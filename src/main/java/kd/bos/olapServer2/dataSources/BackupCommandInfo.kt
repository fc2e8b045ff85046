/*
 * Command payload whose single target BackupFile Jackson binds from the JSON property target.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.backup.BackupFile

class BackupCommandInfo @JsonCreator constructor(@param:JsonProperty("target") var target:BackupFile):CommandInfo() {

}
