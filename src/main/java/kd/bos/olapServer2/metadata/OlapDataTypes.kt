package kd.bos.olapServer2.metadata

/**
 * Enumerates ten data type constants; object needs backticks, being a Kotlin keyword.
 */
enum class OlapDataTypes() {
	`object`, decimal, string, ubyte, enum_, int32, int64, date, time, boolean_
}
