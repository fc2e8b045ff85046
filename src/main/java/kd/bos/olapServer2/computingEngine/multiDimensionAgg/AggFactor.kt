/*
 * Pairs a member with an aggregation operator, built from an AggPair by looking up its name in a
 * MemberCollection and parsing its one-character operator. There are two parsers: createFrom
 * accepts + - * /, while createBasicAggFactor accepts only + and - and turns '~' into no factor at
 * all.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.dataSources.AggPair
import kd.bos.olapServer2.metadata.AbstractMetadata
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.tools.Res

class AggFactor : AbstractMetadata {

    val factor: Member
    val id: String?

    val operator: AggOperators

    /**
     * Factor with no number: xId is -1 and id is null.
     */
    constructor(factor: Member, operator: AggOperators) : this(-1, factor, null, operator)

    constructor(xId: Int, factor: Member, id: String?, operator: AggOperators) : super(xId) {
        this.factor = factor
        this.id = id
        this.operator = operator
    }

    override fun toString(): String {
        return operator.toString() + " " + factor.name
    }

    companion object {

        /**
         * Returns null when the operator is '~'; any operator other than +, - or ~ throws.
         */
        fun createBasicAggFactor(source: AggPair, members: MemberCollection): AggFactor? {
            val operator = getBasicOperator(source.aggOprt) ?: return null
            return AggFactor(members.get(source.name), operator)
        }

        fun createFrom(source: AggPair, members: MemberCollection): AggFactor {
            return AggFactor(members.get(source.name), getOperator(source.aggOprt))
        }

        private fun getOperator(str: String): AggOperators {
            // The operator must be exactly one character, so an empty or longer string throws
            // before the switch.
            if (str.length != 1) throw Res.getNotSupportedException(Res.AggComputingUnitException_1, str)

            return when (str[0]) {
                '+' -> AggOperators.PLUS
                '-' -> AggOperators.SUBTRACT
                '*' -> AggOperators.MULTIPLY
                '/' -> AggOperators.DIVIDE
                else -> throw Res.getNotSupportedException(Res.AggComputingUnitException_1, str)
            }
        }

        private fun getBasicOperator(str: String): AggOperators? {
            if (str.length != 1) throw Res.getNotSupportedException(Res.AggComputingUnitException_1, str)

            return when (str[0]) {
                '+' -> AggOperators.PLUS
                '-' -> AggOperators.SUBTRACT
                '~' -> null
                else -> throw Res.getNotSupportedException(Res.MultiDimensionAggComputingUnitException_2, str)
            }
        }
    }

    /**
     * Equality and hashCode use only the factor name and the operator, so id and xId are ignored;
     * two '+' factors on the same member with different ids compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is AggFactor) {
            this.factor.name == other.factor.name && this.operator == other.operator
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return this.factor.name.hashCode() * 31 + this.operator.hashCode()
    }
}
