/*
 * Keeps a registry of function executors keyed by name and resolves a name to its executor or its
 * function info. The constructor and register both reject an executor whose name is already
 * present. get and getFunctionInfo throw for any unknown name. register builds and swaps in a
 * whole new map rather than editing the current one, and is synchronized so that two registrations
 * do not overlap.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.tools.Res

internal class FunctionManager(vararg functions: IFunctionExecutor) {

    /**
     * This map is never mutated: init assigns it once, and register later replaces it with a fresh
     * copy.
     */
    private var functions: Map<String, IFunctionExecutor>

    val functionDefines: Iterable<FunctionDefine>
        get() {
            // The list is rebuilt from the current map on every access, and its order follows
            // HashMap iteration, not registration order.
            return functions.values.map { FunctionDefine(it.name, it.description) }
        }

    init {
        val newFunctions = HashMap<String, IFunctionExecutor>()
        functions.forEach {
            val name = it.name
            // put returns the executor already stored under that name, so a non-null result means
            // a duplicate; two executors both named "getHealthReport" make the second one throw.
            if (newFunctions.put(name, it) != null) {
                throw Res.getRuntimeException(Res.FuntionManagerException_1, name)
            }
        }
        this.functions = newFunctions
    }

    fun getFunctionInfo(name: String): FunctionInfo {
        val executor = functions[name]
        if (executor == null) {
            throw Res.getRuntimeException(Res.FuntionManagerException_2, name)
        }

        return executor.functionInfo
    }

    /**
     * 注册一个自定义函数
     *
     * @param function 自定义函数实例
     */
    @Synchronized
    fun register(function: IFunctionExecutor) {
        val oldFunctions = this.functions
        val name = function.name
        if (oldFunctions.containsKey(name)) {
            throw Res.getRuntimeException(Res.FuntionManagerException_1, name)
        }

        // The copy leaves any map a lookup has already read unchanged while the new function is
        // added.
        val newFunctions = HashMap(oldFunctions)
        newFunctions[name] = function

        this.functions = newFunctions
    }

    operator fun get(name: String): IFunctionExecutor {
        val executor = functions[name]
        if (executor == null) {
            throw Res.getRuntimeException(Res.FuntionManagerException_2, name)
        }

        return executor
    }


    companion object {
        internal fun createDefault(): FunctionManager {
            // Creating the default manager fails if any two of these executors report the same
            // name.
            return FunctionManager(
                CubeCountFunctionExecutor(),
                MetadataNamesFunctionExecutor(),
                PartitionFunctionExecutor(),
                PropertyFunctionExecutor(),
                FactorFunctionExecutor(),
                DynamicInfoFunctionExecutor(),
                AggShieldRuleFunctionExecutor(),
                CubeStructureFunctionExecutor(),
                DBStructureFunctionExecutor(),
                HealthReportFunctionExecutor(),
                ThreadTracesFunctionExecutor(),
                DefaultValidDataRuleFunctionExecutor(),
                CubeZipInfoFunctionExecutor(),
                MemberInfoFunctionExecutor()
            )
        }
    }
}
