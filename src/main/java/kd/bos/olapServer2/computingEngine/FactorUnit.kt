/*
 * Ties a factor to a computing unit and a sequence number; equality and hashing use only the
 * factor id and the sequence, never the unit.
 */
package kd.bos.olapServer2.computingEngine

class FactorUnit(val factor: Factor, val unit: IComputingUnit, val unitSequence: Int) {

    fun equals(other: FactorUnit): Boolean {
        return this.factor.id == other.factor.id && this.unitSequence == other.unitSequence
    }

    override fun equals(other: Any?): Boolean {
        return other is FactorUnit && equals(other)
    }

    override fun hashCode(): Int {
        // For example, id 2 and sequence 3 give 33, then 33 * 31 + 3 = 1026.
        var hashCode = 31 + this.factor.id
        hashCode = 31 * hashCode + this.unitSequence
        return hashCode
    }

    override fun toString(): String {
        return StringBuilder().append('[').append(this.unitSequence).append(']').append(this.unit).append(':').append(this.factor.id).append(this.factor.data).toString()
    }
}
