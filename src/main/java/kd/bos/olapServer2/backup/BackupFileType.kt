/*
 * Tags each backed-up file by kind with a fixed integer code.
 */
package kd.bos.olapServer2.backup

enum class BackupFileType(val value: Int) {
    MetaData(0),
    Keys(1),
    MeasureMain(2),
    OtherFile(3)
}
