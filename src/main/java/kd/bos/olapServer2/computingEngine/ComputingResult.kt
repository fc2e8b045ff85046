/*
 * Pairs a computed measure value with its main-cube target key index.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.undefined

class ComputingResult(var measureValue: Any? = undefined, var targetKeyIndexAtMainCube: Long = -2)
