/*
 * Parses a Dragon expression with an engine borrowed from DragonScriptBuiltin and runs it through
 * DragonObjectBinding against a scope. The scope answers only "dimension.member" text lookups. The
 * test shows that a dotted reference and v("...") both resolve through that lookup, and that the
 * built-in round works on Decimal6f.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.Factor
import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.metadata.Member

import org.decimal4j.immutable.Decimal6f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DragonScriptBuiltinTest {

    // 按 "维度.成员" 文本取值的计算范围
    private class NamedValueScope(private val values: Map<String, Any?>) : IComputingScope {
        override fun getValue(factor: Factor): Any? = throw NotSupportedException()
        override fun getValue(member: Member): Any? = throw NotSupportedException()
        override fun getValue(data: OverrideData): Any? = throw NotSupportedException()
        override fun getValue(dimAndMembers: String): Any? = values[dimAndMembers]
        /**
         * No internal variables exist, so every index yields undefined.
         */
        override fun getInternalVariable(varIndex: Int): Any = undefined
    }

    private fun parse(expression: String): IExpr {
        // The engine is handed back in finally, so it is released even when parse throws.
        val engine = DragonScriptBuiltin.getDragonEngine()
        try {
            return engine.parse(expression)
        } finally {
            DragonScriptBuiltin.releaseDragonEngine(engine)
        }
    }

    @Test
    fun builtinFunctionsAndReferencesRunOnTheScope() {
        val expr = parse("round(Account.A * 2, 1) + v(\"Account.B\")")
        // A is a Decimal6f and B is a plain Int, so the expression mixes both number types.
        val scope = NamedValueScope(mapOf("Account.A" to Decimal6f.valueOf("1.26"), "Account.B" to 3))

        val result = expr.execute(DragonObjectBinding(null, scope))

        // 1.26 * 2 = 2.52，保留 1 位为 2.5，加 3
        assertEquals(Decimal6f.valueOf("5.5"), result)
    }
}
