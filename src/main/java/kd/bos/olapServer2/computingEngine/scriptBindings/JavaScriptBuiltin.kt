/*
 * Exposes the ScriptBuiltin helpers and scope lookups to a javax.script engine. registerFunctions
 * defines global script functions in a shared context, and each one forwards to an object bound as
 * __builtin__. That object must be an instance of this class, so that a script call such as
 * value("...") ends in the scope's getValue.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import javax.script.Bindings
import javax.script.ScriptContext
import javax.script.ScriptEngine
import javax.script.SimpleScriptContext

import kd.bos.olapServer2.computingEngine.IComputingScope

class JavaScriptBuiltin(private val scope: IComputingScope
) {
    fun decimal(value: Any?) : Any {
        return ScriptBuiltin.decimal(value)
    }

    fun tryToDecimal(value: Any?): Any? {
        return tryToDecimal4Js(value)
    }

    fun abs(value: Any?) : Any? {
        return ScriptBuiltin.abs(value)
    }


    fun getValue(dimAndMembers: String): Any? {
        // Scope values pass through tryToDecimal4Js, so a number the script gets back is already
        // converted.
        return tryToDecimal4Js(scope.getValue(dimAndMembers))
    }

    fun isEmpty(value: Any?): Boolean {
        return ScriptBuiltin.isEmpty(value)
    }

    fun round(value: Any?, digits: Int): Any? {
        return ScriptBuiltin.round(value, digits)
    }

    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?): Any? {
        return ScriptBuiltin.div(left, right, valueOnRightIsZero);
    }

    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?, digits: Int): Any? {
        return ScriptBuiltin.div(left, right, valueOnRightIsZero, digits)
    }

    companion object {
        /**
         * One context is shared by all engines and calls, so registerFunctions should run before
         * any context made by createJsContext is used.
         */
        private val engineContext = SimpleScriptContext()

        fun createJsContext(binding: Bindings): ScriptContext {
            // Joins the shared context that holds the registered functions with the caller's
            // bindings, which must provide __builtin__.
            return JavaScriptContext(engineContext, binding)
        }

        fun registerFunctions(engine: ScriptEngine) {
            val scripts = """function decimal (c){ return __builtin__.decimal(c); }
function tryToDecimal (c){ return __builtin__.tryToDecimal(c); }
function abs (c){ return __builtin__.abs(c); }
function value (c){ return __builtin__.getValue(c); }
function v (c){ return __builtin__.getValue(c); }
function isEmpty(c){ return __builtin__.isEmpty(c); }
function round(v,d){ return __builtin__.round(v,d); }
function div(l,r,z){ return __builtin__.div(l,r,z); }
function div(l,r,z,d){ return arguments.length < 4 ? __builtin__.div(l,r,z) : __builtin__.div(l,r,z,d); }"""


            engine.eval(scripts, engineContext)
        }

        /**
         * A string is returned unchanged rather than parsed; for anything else the converted value
         * is used, or the original value when conversion gives null.
         */
        private fun tryToDecimal4Js(value: Any?): Any? {
            return if (value is String) value
            else ScriptBuiltin.tryToDecimal(value)?:value
        }
    }
}
