package kd.bos.olapServer2.memoryMappedFiles.dynamicData

/**
 * 直接存放在zipInt中的数值：高3位为小数位数，低29位为非负的值
 */
internal object DecItemReader {
    // 低29位能存放的最大值
    const val max29: Int = 0x1FFFFFFF
}
