/*
 * Holds the url, user name and password of an SMB backup target, set by Jackson from the named
 * JSON keys; toString masks the password.
 */
package kd.bos.olapServer2.backup

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class SMBBackupFile @JsonCreator constructor(): BackupFile()
{
    @field:JsonProperty("url")
    var url : String? = null

    @field:JsonProperty("userName")
    var userName : String? = null

    @field:JsonProperty("password")
    var password : String? = null

    override fun toString(): String
    {
        return "url:$url, userName:$userName, password: ***"
    }
}
