package kd.bos.olapServer2.backup.sequenceLog

/**
 * 定义顺序日志文档的项
 */
public abstract class SeqLogEntry(protected val setting: SeqLogSetting) {

    /**
     * 表示文件第一条日志的版本号
     */
    public abstract val start: Long
    /**
     * 表示文件最后一条日志的版本号
     */
    public abstract val end: Long

    /**
     * 获得开始位置之后的日志内容。
     */
    public abstract fun read(version: Long): ISeqLogReader
}
