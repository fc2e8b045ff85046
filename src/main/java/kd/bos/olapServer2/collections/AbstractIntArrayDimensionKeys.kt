/*
 * Wraps an IntArray of per-dimension member ids as dimension keys. Two array-backed keys are
 * compared element by element, and any other key falls back to IDimensionKeys.equals.
 */
package kd.bos.olapServer2.collections

import java.util.Arrays

import kd.bos.olapServer2.dataEntities.IDimensionKeys

abstract class AbstractIntArrayDimensionKeys(protected val values: IntArray) :
	IDimensionKeys {
	override fun get(dimensionIndex: Int): Int {
		return values[dimensionIndex]
	}

	override val count: Int
		get() = values.size

	override val array: IntArray
		get() = values

	override fun equals(other: Any?): Boolean {
		return if (other is IDimensionKeys) {
			equals2(other)
		} else false
	}

	override fun hashCode(): Int {
		return hashCode2().toInt()
	}

	override fun equals2(other: IDimensionKeys): Boolean {
		return if (other is AbstractIntArrayDimensionKeys) {
			Companion.equals(values, other.values)
		} else IDimensionKeys.equals(this, other)
	}

	override fun hashCode2(): Long {
		return getHashCode(values)
	}

	companion object {
		/**
		 * Zero ids are skipped, so [0, 5] and [5] both hash to 909090909090909096, and the
		 * multiplication wraps on overflow; hashCode keeps only the low 32 bits of this value.
		 */
		fun getHashCode(values: IntArray): Long {
			var result: Long = 1
			for (memberId in values) {
				if (memberId != 0) result = result * 909090909090909091L + memberId
			}
			return result
		}

		fun equals(x: IntArray, y: IntArray): Boolean {
			return Arrays.equals(x, y)
		}
	}
}
