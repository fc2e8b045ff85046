/*
 * Lists the consolidation operators, each tied to a one-character code that toString returns;
 * isNoConsolidation covers both no-consolidation kinds and also ERROR.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.tools.Res

//操作符
enum class AggOperators constructor(val code: Char) {

    PLUS('+'),
    SUBTRACT('-'),
    MULTIPLY('*'),
    DIVIDE('/'),
    NoConsolidationInCurrentDimension('~'),
    NoConsolidationInAnyDimension('^'),
    ERROR('E');

    val isNoConsolidation: Boolean
        get() = this == NoConsolidationInAnyDimension || this == NoConsolidationInCurrentDimension || this == ERROR

    override fun toString(): String {
        return this.code.toString()
    }

    /**
     * Combines two signs like multiplying them: PLUS xor SUBTRACT gives SUBTRACT, and SUBTRACT xor
     * SUBTRACT gives PLUS; any pair involving another operator throws.
     */
    infix fun xor(operator: AggOperators): AggOperators {
        if (this == PLUS) {
            if (operator == PLUS)
                return PLUS
            else if (operator == SUBTRACT)
                return SUBTRACT
        } else if (this == SUBTRACT) {
            if (operator == PLUS)
                return SUBTRACT
            else if (operator == SUBTRACT)
                return PLUS
        }

        throw Res.getNotSupportedException(Res.AggOperatorsException_1, this, operator);
    }

    /**
     * True only for PLUS, SUBTRACT and NoConsolidationInCurrentDimension.
     */
    fun isDynamicCalcSupportedType(): Boolean {
        return this == PLUS || this == SUBTRACT || this == NoConsolidationInCurrentDimension
    }
}
