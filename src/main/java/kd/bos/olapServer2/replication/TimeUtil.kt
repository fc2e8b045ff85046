/*
 * Converts between epoch milliseconds and date strings in the JVM default time zone, either in the
 * compact yyyyMMddHHmmss form or through a caller-supplied SimpleDateFormat such as timeSdf.
 */
package kd.bos.olapServer2.replication

import java.text.SimpleDateFormat
import java.util.TimeZone

class TimeUtil {
    companion object {
        val defaultSdf = SimpleDateFormat("yyyyMMddHHmmss").apply {
            timeZone = TimeZone.getDefault()
        }
        val timeSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply {
            timeZone = TimeZone.getDefault()
        }

        fun toTimeStamp(date: String): Long {
            // parse throws ParseException when the text does not match the pattern.
            return defaultSdf.parse(date).time
        }

        fun toDateString(time: Long): String = defaultSdf.format(time)

        fun toTimeStamp(date: String, format: SimpleDateFormat): Long {
            return format.parse(date).time
        }

        fun toDateString(time: Long, format: SimpleDateFormat): String = format.format(time)
    }
}
