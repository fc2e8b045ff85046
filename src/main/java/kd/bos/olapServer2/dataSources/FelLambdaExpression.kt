package kd.bos.olapServer2.dataSources
