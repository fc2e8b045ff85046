/*
 * A command naming a cube and the backup file to restore it from.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.backup.BackupFile

class RecoveryCommandInfo @JsonCreator constructor(@JsonProperty("cubeName") val cubeName:String,@JsonProperty("source") var source: BackupFile) : CommandInfo()
{
    /**
     * Shows the cube name followed by the backup file's own string form.
     */
    override fun toString(): String {
        return "cubeName:$cubeName, $source";
    }
}
