/*
 * Turns a computing command's lambda expressions into computing units and runs the command against
 * a cube workspace. getComputingUnit resolves the optional main dimension and picks the JS or
 * Dragon parser by the expression's runtime type. run hands the whole command to a
 * ComputingTaskBuilder and closes it through use. The companion holds one Nashorn engine, with its
 * builtin functions registered, shared by all instances.
 */
package kd.bos.olapServer2.computingEngine

import javax.script.ScriptEngine
import javax.script.ScriptEngineManager

import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTaskBuilder
import kd.bos.olapServer2.computingEngine.scriptBindings.JavaScriptBuiltin
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.dataSources.JsLambdaExpression
import kd.bos.olapServer2.dataSources.LambdaExpression
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class ComputingCommandExecutor(
    private val command: ComputingCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {
    fun getComputingUnit(item: LambdaExpression): ExpressionComputingUnit {
        val cube = cubeWorkspace.metadata
        val mainDimName = command.mainDimName
        var mainDimension: Dimension? = null
        // An empty mainDimName leaves mainDimension null, and that null is passed on to the
        // parser.
        if (mainDimName.length > 0) {
            mainDimension = cube.dimensions.get(mainDimName)
        }
        val result: ExpressionComputingUnit
        if (item is JsLambdaExpression) {
            val parser = JsLambdaExpressionParser(cube, mainDimension)
            result = parser.parse(item)
        } else if (item is DragonLambdaExpression) {
            val parser = DragonLambdaExpressionParser(cube, mainDimension)
            result = parser.parse(item)
        } else {
            // Any other LambdaExpression subtype is rejected with a not-supported exception that
            // carries its simple class name.
            throw Res.getNotSupportedException(Res.ComputingCommandExecutorException_2, item.javaClass.getSimpleName())
        }
        return result
    }

    fun run() {
        // With no expression items, no task builder is created, so nothing is opened or closed.
        if (command.expressionItems.isNotEmpty()) {
            ComputingTaskBuilder(command, olapWorkspace, cubeWorkspace).use { executor ->
                executor.run()
            }
        }
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so the engine is created at most once, even when
         * several threads access it first at the same time.
         */
        private val jsScriptEngineDelegate = lazy { createJavaScriptEngine() }
        internal val jsScriptEngine: ScriptEngine
            get() = jsScriptEngineDelegate.value

        private fun createJavaScriptEngine(): ScriptEngine {
            val engineManager = ScriptEngineManager()
            val result: ScriptEngine = engineManager.getEngineByName("nashorn")
            JavaScriptBuiltin.registerFunctions(result)
            return result
        }
    }
}
