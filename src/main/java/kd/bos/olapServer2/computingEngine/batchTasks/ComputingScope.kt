/*
 * ComputingScope supplies values to a computing unit while it runs. switch installs the current
 * unit, the base row key and a values array indexed by factor id. Each getValue overload reduces a
 * factor, override data, member or dimension-member string to a slot in that array.
 * getInternalVariable hands out a lazily built JS context or Dragon bindings, and both call back
 * into this scope. Until switch installs a unit, the unit is EmptyUnit, so lookups that go through
 * unit factors throw NotSupportedException.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import javax.script.ScriptContext

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.ComputeMode
import kd.bos.olapServer2.computingEngine.Factor
import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.IFactorCollection
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.OverrideSingleData
import kd.bos.olapServer2.computingEngine.scriptBindings.DragonObjectBinding
import kd.bos.olapServer2.computingEngine.scriptBindings.JavaScriptBuiltin
import kd.bos.olapServer2.computingEngine.scriptBindings.JavaScriptObjectBindings
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f

internal class ComputingScope(private val cube: Cube, private val mainDimension: Dimension?) : IComputingScope {

    /**
     * This is set the first time the JS context is requested and is never cleared, so every later
     * read on this scope uses the JS conversion.
     */
    private var isJsEngine: Boolean = false

    companion object {
        /**
         * These are the indices accepted by getInternalVariable; the Fel index has no branch there
         * and so falls through to undefined.
         */
        const val JsComputingContext_Index = 0
        const val FelComputingContext_Index = JsComputingContext_Index + 1
        const val DragonComputingContext_Index = FelComputingContext_Index + 1
    }

    private var _baseRowKey: IDimensionKeys = SimpleRowKey(cube)
    private var _values: Array<Any?> = emptyArray()
    private var _unit: IComputingUnit = EmptyUnit

    /**
     * Call this before any getValue that resolves through _unit.factors, meaning the OverrideData,
     * String and Member overloads.
     */
    fun switch(unit: IComputingUnit, baseRowKey: IDimensionKeys, values: Array<Any?>) {
        _unit = unit
        _baseRowKey = baseRowKey
        _values = values
    }

    /**
     * Replaces only the values array and keeps the current unit and row key.
     */
    fun switch(values: Array<Any?>) {
        _values = values
    }

    /**
     * An id outside the array gives null from getOrNull, and convertValue then maps it to ZERO in
     * JS mode and to null otherwise.
     */
    override fun getValue(factor: Factor): Any? = convertValue(_values.getOrNull(factor.id))


    override fun getValue(data: OverrideData): Any? {
        return getValue(_unit.factors.getFactor(data))
    }

    override fun getValue(member: Member): Any? {
        // Member lookup needs a main dimension, because the override it builds selects the
        // member's position on that dimension.
        if (mainDimension == null) throw Res.getNullPointerException(Res.ComputingScopeException_1, member.name)
        val data = OverrideSingleData(cube.dimensions, mainDimension.position, member.position)
        return getValue(data)
    }

    // The JS engine sees missing values as zero; other engines see them as null
    private fun convertValue(value: Any?): Any? {
        if (isJsEngine)
            // For example, both undefined and null come back as Decimal6f.ZERO here.
            return if (value != undefined && value != null) value else Decimal6f.ZERO
        if (value == undefined) {
            return null
        }
        return value
    }

    override fun getValue(dimAndMembers: String): Any? {
        return getValue(_unit.factors.getFactor(dimAndMembers))
    }

    /**
     * The JS context is built once on first request, with bindings over the main dimension's
     * members (or null) and this scope.
     */
    private val _jsContext: ScriptContext by lazy {
        return@lazy JavaScriptBuiltin.createJsContext(JavaScriptObjectBindings(mainDimension?.members, this))
    }
    private val _dragonBindings: DragonObjectBinding by lazy {
        return@lazy DragonObjectBinding(mainDimension?.members, this)
    }

    override fun getInternalVariable(varIndex: Int): Any {
        return when (varIndex) {
            JsComputingContext_Index -> {
                // Asking for the JS context switches this scope into JS conversion for all later
                // reads.
                isJsEngine = true
                _jsContext
            }
            DragonComputingContext_Index -> {
                _dragonBindings
            }
            else -> undefined
        }
    }

    /**
     * EmptyUnit is the placeholder unit before the first switch; every member throws except
     * computeMode, which returns Default.
     */
    private object EmptyUnit : IComputingUnit {
        override fun execute(scope: IComputingScope): Any? {
            throw  NotSupportedException()
        }

        override val factors: IFactorCollection get() {
            throw NotSupportedException()
        }

        override val computeMode: ComputeMode get() {
            return ComputeMode.Default
        }

        override val target: OverrideData get() {
            throw NotSupportedException()
        }

    }
}
