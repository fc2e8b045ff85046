/*
 * Wraps a host ScriptContext so scripts see a replaceable engine-scope Bindings and a separately
 * held, nullable global scope. The reader, the writers and the scope list still come from the
 * wrapped context. The engine scope is read from the wrapped context once, at construction, and
 * afterwards changes only through setBindings, which updates both copies together. Global bindings
 * stay local to this object and are never passed to the wrapped context. Lookups by name alone
 * search the engine scope before the global one.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import java.io.Reader
import java.io.Writer

import javax.script.Bindings
import javax.script.ScriptContext

class JavaScriptContext(private var engineContext: ScriptContext,
                        private var globalScope: Bindings?) : ScriptContext {

    /**
     * Cached engine bindings; every attribute method here reads this field rather than asking the
     * wrapped context.
     */
    private var engineScope = engineContext.getBindings(ScriptContext.ENGINE_SCOPE)

    override fun setWriter(writer: Writer?) {
        engineContext.setWriter(writer)
    }
    override fun removeAttribute(name: String?, scope: Int): Any? {
        checkName(name)
        return when (scope) {
            ScriptContext.ENGINE_SCOPE -> engineScope.remove(name)
            // When no global bindings are set, removing from GLOBAL_SCOPE returns null and changes
            // nothing.
            ScriptContext.GLOBAL_SCOPE -> globalScope?.remove(name)
            else -> throw IllegalArgumentException("Illegal scope value.")
        }
    }

    override fun setBindings(bindings: Bindings?, scope: Int) {
        when (scope) {
            ScriptContext.ENGINE_SCOPE -> {
                if (bindings == null) {
                    throw NullPointerException("Engine scope cannot be null.")
                }

                // Setting the wrapped context first keeps it and the cached field pointing at the
                // same bindings.
                engineContext.setBindings(bindings, scope)
                engineScope = bindings
            }
            // A null global scope is accepted; the global branches of the attribute methods then
            // behave as if that scope were empty.
            ScriptContext.GLOBAL_SCOPE -> globalScope = bindings
            else -> throw IllegalArgumentException("Invalid scope value.")
        }
    }

    override fun getWriter(): Writer {
        return engineContext.writer
    }

    override fun getErrorWriter(): Writer {
        return engineContext.errorWriter
    }

    override fun getScopes(): List<Int> {
        return engineContext.scopes
    }

    override fun getAttributesScope(name: String?): Int {
        checkName(name)
        // The engine scope wins, so a name held in both scopes reports ENGINE_SCOPE; -1 means it
        // is in neither.
        return when {
            engineScope.containsKey(name) -> ScriptContext.ENGINE_SCOPE
            globalScope?.containsKey(name) == true -> ScriptContext.GLOBAL_SCOPE
            else -> -1
        }
    }

    override fun setErrorWriter(writer: Writer?) {
        engineContext.setErrorWriter(writer)
    }

    override fun getBindings(scope: Int): Bindings? {
        return when (scope) {
            ScriptContext.ENGINE_SCOPE -> engineScope
            ScriptContext.GLOBAL_SCOPE -> globalScope
            else -> throw IllegalArgumentException("Illegal scope value.")
        }
    }

    override fun setAttribute(name: String?, value: Any?, scope: Int) {
        checkName(name)
        when (scope) {
            ScriptContext.ENGINE_SCOPE -> engineScope.put(name, value)
            // Without global bindings the value is dropped.
            ScriptContext.GLOBAL_SCOPE -> globalScope?.put(name, value)
            else -> throw IllegalArgumentException("Illegal scope value.")
        }
    }
    override fun getAttribute(name: String?, scope: Int): Any? {
        checkName(name)
        return when (scope) {
            ScriptContext.ENGINE_SCOPE -> engineScope[name]
            ScriptContext.GLOBAL_SCOPE -> globalScope?.get(name)
            else -> throw IllegalArgumentException("Illegal scope value.")
        }
    }

    override fun getAttribute(name: String?): Any? {
        checkName(name)
        // Tests containsKey rather than a null value, so a name mapped to null in the engine scope
        // still hides a global entry of that name.
        return when {
            engineScope.containsKey(name) -> getAttribute(name, ScriptContext.ENGINE_SCOPE)
            globalScope?.containsKey(name) == true -> getAttribute(name, ScriptContext.GLOBAL_SCOPE)
            else -> null
        }
    }

    override fun getReader(): Reader {
        return engineContext.reader
    }

    override fun setReader(reader: Reader) {
        engineContext.setReader(reader)
    }

    companion object {
        private fun checkName(name: String?) {
            // An empty name fails the require with IllegalArgumentException.
            require(!(name != null && name.isEmpty())) { "name cannot be null or empty" }
        }
    }
}
