/*
 * Adapts an IComputingScope to the Dragon engine's IExecuteContext so script expressions can read
 * cube values. getValue picks a lookup by expression kind: a FactoryExpr reads by its Factor, a
 * variant name is first resolved in the member collection, and a reference name goes to the scope
 * as text.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IRefExpr
import kd.bos.olapServer.grammar.expr.IVariantExpr
import kd.bos.olapServer2.computingEngine.Factor
import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.metadata.MemberCollection

class DragonObjectBinding(private val members: MemberCollection?, val scope: IComputingScope
)
    : IExecuteContext {

    operator fun get(factor: Factor) : Any? {
        return scope.getValue(factor)
    }

    /**
     * Yields null when there is no member collection, the name is null, or tryGet finds nothing;
     * otherwise the found member is read from the scope.
     */
    operator fun get(name: String?) : Any? {
        members?.apply {
            name?.apply {
                tryGet(this)?.apply {
                    return scope.getValue(this)
                }
            }
        }

        return null
    }

    override fun getValue(expr: IExpr?): Any? {
        return when(expr) {
            is FactoryExpr -> scope.getValue(expr.factor)
            is IVariantExpr -> get(expr.getName())
            is IRefExpr -> scope.getValue(expr.getName())
            else -> null
        }
    }
}
