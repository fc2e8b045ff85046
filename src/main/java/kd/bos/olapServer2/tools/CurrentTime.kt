package kd.bos.olapServer2.tools

import java.text.SimpleDateFormat
import java.util.Date

/**
 * 当前时间，用于健康报告的日期和编号
 */
fun getCurrentTime(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
