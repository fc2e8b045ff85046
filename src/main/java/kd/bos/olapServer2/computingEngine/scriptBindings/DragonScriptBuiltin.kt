/*
 * Supplies the built-in functions that Dragon formulas can call, and keeps one prepared engine for
 * reuse. A caller takes an engine with getDragonEngine and should hand it back with
 * releaseDragonEngine when done. The math functions check their argument count, evaluate their
 * argument expressions against the context and pass the results to ScriptBuiltin. The value and v
 * functions read from the computing scope and need the context to be a DragonObjectBinding.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.DragonFunction
import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.tools.Res

object DragonScriptBuiltin {
    /**
     * Holds at most one idle engine; engines in use are not tracked here.
     */
    private val cachedDragonEngine = AtomicReference<DragonEngine>()
    fun getDragonEngine(): DragonEngine {
        // Taking the engine and clearing the slot in one atomic step means two concurrent callers
        // never receive the same engine; the second one builds a fresh engine instead.
        val cache = cachedDragonEngine.getAndSet(null)
        return cache ?: run {
            val engine = DragonEngine()
            // The locale is applied only when a new engine is built, so a reused engine gets no
            // locale update here.
            DragonEngine.setCurrentLocale(OlapSession.currentLocale)
            registerFunctions(engine)
            engine
        }
    }

    /**
     * Overwrites the slot, so if an engine is already cached it is dropped and only the last
     * engine released is kept.
     */
    fun releaseDragonEngine(engine: DragonEngine) {
        cachedDragonEngine.set(engine)
    }

    fun registerFunctions(provider: DragonEngine) {
        provider.register(ValueFun())
        provider.register(VFun())

        provider.register(DecimalFun())
        provider.register(AbsFun())
        provider.register(IsEmptyFun())
        provider.register(RoundFun())
        provider.register(DivFun())
    }

    class DecimalFun : DragonFunction("decimal") {
        override var returnDataType: Int = 0

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            // Arity is checked here rather than in execute, so execute can index subExprs[0]
            // directly.
            if (subExprs.size != 1)
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "decimal(value: object): object")
        }

        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any {
            val arg = subExprs[0].execute(ctx)
            return ScriptBuiltin.decimal(arg)
        }
    }

    class AbsFun : DragonFunction("abs") {
        override var returnDataType: Int = 0

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            if (subExprs.size != 1)
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "abs(value: object): object")
        }

        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? {
            val arg = subExprs[0].execute(ctx)
            return ScriptBuiltin.abs(arg)
        }
    }


    class IsEmptyFun : DragonFunction("isEmpty") {
        override var returnDataType: Int = 0

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            if (subExprs.size != 1)
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "isEmpty(value : object) : bool")
        }

        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any {
            val arg = subExprs[0].execute(ctx)
            return ScriptBuiltin.isEmpty(arg)
        }
    }

    class RoundFun : DragonFunction("round") {
        override var returnDataType: Int = 0

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            if (subExprs.size != 2)
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "round(value : object, digits : int) : object")
        }

        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? {
            val value = subExprs[0].execute(ctx)
            // A non-Int Number is truncated, so 2.7 becomes 2 digits; a string or null fails.
            val digits = when(val tmp = subExprs[1].execute(ctx)) {
                is Int-> tmp
                is Number-> tmp.toInt()
                else ->throw Res.getRuntimeException(Res.ScriptBuiltException_3, "round", 2, "int")
            }

            return ScriptBuiltin.round(value, digits)
        }
    }

    class DivFun : DragonFunction("div") {
        override var returnDataType: Int = 0

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            // The fourth argument, digits, is optional, so both 3 and 4 arguments are accepted.
            if (!(subExprs.size == 3 || subExprs.size == 4))
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "div(left : object, right : object, valueOnRightIsZero : object [, digits : int]) : object")
        }

        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? {
            val left = subExprs[0].execute(ctx)
            val right = subExprs[1].execute(ctx)
            val valueOnRightIsZero = subExprs[2].execute(ctx)

            // The argument count picks the ScriptBuiltin.div overload; three arguments leave the
            // rounding to the default overload.
            return if (subExprs.size == 4) {
                val digits = when(val tmp = subExprs[3].execute(ctx)) {
                    is Int-> tmp
                    is Number-> tmp.toInt()
                    else ->throw Res.getRuntimeException(Res.ScriptBuiltException_3, "div", 4, "int")
                }

                ScriptBuiltin.div(left, right, valueOnRightIsZero, digits)
            } else {
                ScriptBuiltin.div(left, right, valueOnRightIsZero)
            }
        }
    }

    /**
     * Shared by value and v, so both names behave the same; all validation happens here at run
     * time because their checkSubExprsDataType does nothing.
     */
    private fun valueDragon(scope: IComputingScope, subExprs: Array<out IExpr>, ctx: IExecuteContext): Any? {
        if (subExprs.isEmpty()) throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "value(v : object) : object")
        if (subExprs.size > 1) throw Res.getRuntimeException(Res.ScriptBuiltException_2, "value")
        // Only a string literal expression is accepted, so the cast to String below cannot fail
        // for a checked argument; the text is the dimension and member path the scope resolves.
        if (!DragonEngine.isStringExpr(subExprs[0])) {
            throw Res.getRuntimeException(Res.ScriptBuiltException_3, "value", 1, "string")
        }
        val cxtText = subExprs[0].execute(ctx) as String

        return scope.getValue(cxtText)
    }

    class ValueFun : DragonFunction("value") {
        override var returnDataType: Int = 0

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
        }

        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? {
            // Any context that is not a DragonObjectBinding makes this cast throw a
            // ClassCastException.
            val scope = (ctx as DragonObjectBinding).scope
            return valueDragon(scope, subExprs, ctx)
        }
    }


    class VFun : DragonFunction("v") {
        override var returnDataType: Int = 0

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
        }

        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? {
            val scope = (ctx as DragonObjectBinding).scope
            return valueDragon(scope, subExprs, ctx)
        }
    }
}
