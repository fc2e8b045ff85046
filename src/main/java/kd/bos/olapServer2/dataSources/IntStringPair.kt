package kd.bos.olapServer2.dataSources

data class IntStringPair(val Number: Int, val Value: String)
