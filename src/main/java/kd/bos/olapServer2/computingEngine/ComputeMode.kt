/*
 * Compute modes; ComputingHelper.getComputeMode produces only Default or Full.
 */
package kd.bos.olapServer2.computingEngine

enum class ComputeMode {
    Default, Full, FullNull
}
