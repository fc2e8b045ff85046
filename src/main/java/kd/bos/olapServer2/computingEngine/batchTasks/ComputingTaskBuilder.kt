/*
 * ComputingTaskBuilder turns a computing command into a populated ComputingLevel while it is
 * constructed, then runs that level once. Init resolves the main dimension and main measure by
 * name and sorts each expression item. Multi-dimension aggregate expressions become their own
 * units. Convertible aggregate expressions are gathered on one axis and become a single
 * MultiDimensionAggComputingUnit, and the other aggregate expressions become AggComputingUnits.
 * Lambda expressions are parsed by the JS or Dragon parser. run validates the level, builds a
 * ComputingWorkspace, computes, then copies the temp cube data into the main cube, and close
 * releases that workspace.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.io.Closeable

import kd.bos.olapServer2.computingEngine.AggComputingUnit
import kd.bos.olapServer2.computingEngine.ComputeMode
import kd.bos.olapServer2.computingEngine.ComputingLevel
import kd.bos.olapServer2.computingEngine.DragonLambdaExpressionParser
import kd.bos.olapServer2.computingEngine.ExpressionComputingUnit
import kd.bos.olapServer2.computingEngine.JsLambdaExpressionParser
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.dataSources.JsLambdaExpression
import kd.bos.olapServer2.dataSources.LambdaExpression
import kd.bos.olapServer2.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

import kotlin.io.use

/**
 * 构建计算任务
 */
internal class ComputingTaskBuilder(private val command: ComputingCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeWorkspace: CubeWorkspace, val computingLevel: ComputingLevel = ComputingLevel(cubeWorkspace.metadata, command)) : Closeable {

    /**
     * This is created only inside run, so calling close before run does nothing.
     */
    private var _computingWorkspace: ComputingWorkspace? = null

    var mainDimension: Dimension? = null
    var mainMeasure: Measure? = null
    /**
     * The state is 0 before running, 1 while computing, 2 while copying and 3 when done. The early
     * return in run for an empty level leaves it at 0.
     */
    private var _state = 0

    private val _jsParser: JsLambdaExpressionParser
    private val _dragonParser: DragonLambdaExpressionParser

    init {
        val cube = cubeWorkspace.metadata
        val mainDimension = getMainDim(cube, command.mainDimName)
        val mainMeasure = getMainMea(cube, command.mainMeaName)
        _jsParser = JsLambdaExpressionParser(cube, mainDimension)
        _dragonParser = DragonLambdaExpressionParser(cube, mainDimension)

        this.mainDimension = mainDimension
        this.mainMeasure = mainMeasure
        var axis: Axis? = null
        for (item in command.expressionItems) {
            if (item is MultiDimensionAggExpression) {

                // This is a fresh copy of the filter's dimension names, which is handed to the
                // multi-aggregate unit factory.
                val filterSet = HashSet<String>().apply {
                    addAll(computingLevel.filter.dimensionNames)
                }
                val unit = MultiDimensionAggComputingUnit.getMultiAggComputingUnit(cube, item, mainDimension, filterSet)
                // A multi-aggregate unit that yields no axes is not added to the level.
                if (unit.axes.isNotEmpty()) {
                    this.computingLevel.add(unit)
                }
            } else if (item is AggExpression) {
                // An aggregate expression has to target the main dimension, so a command without
                // one is rejected.
                if (mainDimension == null) throw Res.getNotSupportedException(Res.ComputingTaskBuilderException_2)
                //检查表达式范围不能与聚合表达式的目的相重叠
                if (this.computingLevel.filter.contains(mainDimension)) {
                    throw Res.getRuntimeException(Res.CheckScopeAndExpress_1, item.toString(), mainDimension.name)
                }
                // When MultiDimensionAggUnit.create returns null, the item adds no unit at all.
                if (item.canChangeToMultiAgg()) {
                    val multiDimensionAggUnit = MultiDimensionAggUnit.create(mainDimension, item)
                    if (multiDimensionAggUnit != null) {
                        // The shared axis is created on the first convertible item, and every
                        // later convertible item is appended to it.
                        if (axis == null) axis = Axis(mainDimension)
                        axis.add(multiDimensionAggUnit)//注意：多维聚合unit不能与其他unit混为同层
                    }
                } else {
                    this.computingLevel.add(AggComputingUnit(cube.dimensions, item, mainDimension, ComputeMode.Default))
                }
            } else if (item is LambdaExpression) {
                this.computingLevel.add(getComputingUnit(item))
            } else {
                throw Res.getNotSupportedException(Res.ComputingCommandExecutorException_1, item.javaClass)
            }
        }

        // After the loop, all axis units collected for the main dimension are merged into one
        // unit, which is checked before it joins the level.
        if (axis != null && axis.units.isNotEmpty()) {
            val unit = MultiDimensionAggComputingUnit(cube)
            unit.add(axis)
            unit.check()
            this.computingLevel.add(unit)
        }
    }

    /**
     * The parser is picked by the expression's concrete type, and the parsed unit's target then
     * has to pass the scope check.
     */
    private fun getComputingUnit(item: LambdaExpression): ExpressionComputingUnit {
        val unit = when (item) {
            is JsLambdaExpression -> _jsParser.parse(item)
            is DragonLambdaExpression -> _dragonParser.parse(item)
            else -> throw Res.getNotSupportedException(Res.ComputingCommandExecutorException_2, item.javaClass.simpleName)
        }
        checkScopeAndExpress(unit.target, item)
        return unit
    }

    private fun checkScopeAndExpress(target: OverrideData, item: LambdaExpression) {
        val dims = cubeWorkspace.metadata.dimensions
        val filters = computingLevel.filter
        for (pos in 0 until target.count) {
            // A value above -1 means the target fixes a member on that dimension. For example, if
            // target[2] is 5 and dims[2] is in the filter, this throws and names dims[2].
            if (target[pos] > -1) {
                if (filters.contains(dims[pos])) {
                    throw Res.getRuntimeException(Res.CheckScopeAndExpress_1, item.expressLeft + " = " + item.expression, dims[pos].name)
                }
            }
        }
    }

    /**
     * An empty name gives null; any other name is looked up through the cube's dimension indexer.
     */
    private fun getMainDim(cube: Cube, mainDimName: String): Dimension? {
        var mainDimension: Dimension? = null
        if (mainDimName.isNotEmpty()) {
            mainDimension = cube.dimensions[mainDimName]
        }
        return mainDimension
    }

    private fun getMainMea(cube: Cube, mainMeaName: String): Measure? {
        var mainMeasure: Measure? = null
        if (mainMeaName.isNotEmpty()) {
            mainMeasure = cube.measures[mainMeaName]
        }
        return mainMeasure
    }

    fun run() {
        require(_state == 0)
        // When there is nothing to compute, run returns before any workspace is created.
        if (computingLevel.count == 0 && computingLevel.multiAggUnits.isEmpty()) {
            return
        }

        check()
        // check has already thrown if mainMeasure is null, so the !! here cannot fail.
        val computingWorkspace = ComputingWorkspace(mainDimension, mainMeasure!!, cubeWorkspace, computingLevel, olapWorkspace.tempPool)
        _computingWorkspace = computingWorkspace
        // use closes this builder, and with it the workspace, even when compute or the copy
        // throws; _state is then left at 1 or 2, showing which step stopped.
        this.use {
            _state = 1
            computingWorkspace.compute()
            _state = 2
            computingWorkspace.copyTempCubeDataToMainCube()
        }
        // The state reaches 3 only after both steps complete without throwing.
        _state = 3
    }

    private fun check() {
        if (mainMeasure == null) throw Res.getNullPointerException(Res.ComputingTaskBuilderException_1)
        computingLevel.check()
    }

    override fun close() {
        _computingWorkspace?.close()
    }

}
