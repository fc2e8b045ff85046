/*
 * Evaluates a JavaScript expression against the script context held as internal variable 0 of the
 * computing scope, compiling it once up front when the engine is Nashorn.
 */
package kd.bos.olapServer2.computingEngine

import javax.script.CompiledScript
import javax.script.ScriptContext
import javax.script.ScriptEngine
import org.openjdk.nashorn.api.scripting.NashornScriptEngine

class JsExpressionComputingUnit(lambda: String, target: OverrideData, factors: IFactorCollection, private val scriptEngine: ScriptEngine, computeMode: ComputeMode) : ExpressionComputingUnit(lambda, target, factors, computeMode) {

    private val _compiledScript: CompiledScript?

    init {
        _compiledScript = if (scriptEngine is NashornScriptEngine) scriptEngine.compile(lambda) else null
    }

    override fun execute(scope: IComputingScope): Any? {
        val jsContext = scope.getInternalVariable(0) as ScriptContext

        // With no compiled script, or when the compiled script returns null, the source text is
        // evaluated by the engine instead.
        return (if (_compiledScript != null) _compiledScript.eval(jsContext) else null)
                ?: return scriptEngine.eval(lambda, jsContext)
    }
}
