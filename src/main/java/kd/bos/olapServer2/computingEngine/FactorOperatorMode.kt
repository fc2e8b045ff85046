package kd.bos.olapServer2.computingEngine

/**
 * Sorts a factor's operator into plus, subtraction or any other kind.
 */
enum class FactorOperatorMode {
    PLUS,
    SUBTRACT,
    OTHER
}
