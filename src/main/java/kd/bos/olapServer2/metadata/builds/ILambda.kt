package kd.bos.olapServer2.metadata.builds

/**
 * 成员计算表达式的参数
 */
interface ILambda
