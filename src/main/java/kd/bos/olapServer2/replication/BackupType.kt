/*
 * Lists three backup kinds: Total, LockTotal and Increment.
 */
package kd.bos.olapServer2.replication

enum class BackupType { 

    Total, 

    LockTotal,

    Increment
}
