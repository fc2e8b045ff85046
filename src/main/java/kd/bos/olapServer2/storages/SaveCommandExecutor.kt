/*
 * Loads the rows of a save command into a cube workspace. The constructor resolves the command's
 * measure and dimension names against the cube metadata and sets the fixed dimension members on
 * one shared InputRow. It also checks that the fixed and listed dimensions together name every
 * cube dimension exactly once. write() pulls value arrays from one of three JSON iterators, chosen
 * by the command's class, and fills the row with measures first, then dimensions. It then hands
 * the row to a writer unless the stored or valid-data filter rejects it. The strategy picked by
 * isIncrement decides how incoming values merge with stored ones.
 */
package kd.bos.olapServer2.storages

import java.io.BufferedReader
import java.io.Reader
import java.io.StringReader

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.NumberToElementMap
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.dataSources.ArrayJsonReader
import kd.bos.olapServer2.dataSources.IntStringPair
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfoV1
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.MeasureCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.performanceStatistics.CommandContext
import kd.bos.olapServer2.performanceStatistics.CommandExecuteState
import kd.bos.olapServer2.tools.Res

class SaveCommandExecutor {

  companion object {
    /**
     * Builds one type per input column. Measure columns take their measure's data type, and
     * dimension columns are read as strings: 2 measures and 3 dimensions give 5 types, the first
     * two from the measures.
     */
    private fun getDataTypes(cmd: SaveCommandInfo, cube: Cube): Array<OlapDataTypes> {
      val meas = cube.measures
      val measureSize = cmd.measures.size
      val i = measureSize + cmd.dimensions.size
      return Array(i) { if (it < measureSize) meas[cmd.measures[it]].dataType else OlapDataTypes.string }
    }

    /**
     * Any command that is neither V1 nor V2 falls through to the V3 reader.
     */
    private fun createDataValuesIterator(cube: Cube, saveCommandInfo: SaveCommandInfo, reader: BufferedReader): Iterator<Array<Any?>> {
      val types = getDataTypes(saveCommandInfo, cube)
      return when (saveCommandInfo) {
        is SaveCommandInfoV1 -> DataValuesIteratorV1(reader, types)
        is SaveCommandInfoV2 -> DataValuesIteratorV2(reader, types)
        else -> DataValuesIteratorV3(reader, types)
      }
    }
  }

  /**
   * A new cell is added only when at least one chosen measure holds a value that is neither
   * undefined nor null.
   */
  private class SaveStrategy(private val row: InputRow, private val meaArray: Array<Measure>) : IAddOrUpdateStrategy<IMeasureValues> {
    override fun canAdd(): Boolean = meaArray.any {
      val value = row.values[it.position]
      value !== undefined && value != null
    }

    override val supportModifiedValue: Boolean get() = true

    /**
     * Each measure whose incoming value equals the stored one is reset to undefined in the shared
     * row; incoming undefined values are skipped, and newValue is returned as given.
     */
    override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
      for (mea in meaArray) {
        val i = mea.position
        val o = newValue[i]
        if (o === undefined) continue
        val currentValue = current[i]
        if (DragonEngine.valueEquals(o, currentValue)) {
          row.setMeasureValue(i, undefined)
        }
      }
      return newValue
    }
  }

  private class IncrementStrategy(private val row: InputRow, private val meaArray: Array<Measure>, measureCount: Int) : IAddOrUpdateStrategy<IMeasureValues> {
    /**
     * A new cell is added only when some chosen measure carries a value that DragonEngine does not
     * treat as a default.
     */
    override fun canAdd(): Boolean = meaArray.any {
      val value = row.values[it.position]
      !DragonEngine.isDefaultValue(value)
    }

    override val supportModifiedValue: Boolean get() = true

    /**
     * A non-default incoming value is summed with the stored one and written into the row, and all
     * other chosen measures become undefined; for example, stored 10 and incoming 5 leave 15.
     * Returns row.values rather than newValue.
     */
    override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
      for (mea in meaArray) {
        val i = mea.position
        val value = newValue[i]
        val modifiedValue = if (value !== undefined && !DragonEngine.isDefaultValue(value)) {
          val currentValue = current[i]
          DragonEngine.add(currentValue, value)
        } else undefined
        row.setMeasureValue(i, modifiedValue)
      }
      return row.values
    }
  }

  private val cubeWorkspace: CubeWorkspace
  private val saveCommandInfo: SaveCommandInfo
  private val dataValuesList: Iterator<Array<Any?>>

  /**
   * Reused for every input line; fixed dimension values set in the constructor persist while the
   * other cells are overwritten per line.
   */
  private val row: InputRow
  private val dimSize: Int
  private val dims: DimensionCollection
  /**
   * Ordered like the command's dimension list, so dimArray[i] matches column measureSize + i of
   * each value array.
   */
  private val dimArray: Array<Dimension>
  private val measureSize: Int
  private val meas: MeasureCollection
  /**
   * Ordered like the command's measure list, so meaArray[i] matches column i.
   */
  private val meaArray: Array<Measure>
  /**
   * Null when dynamic calculation is disabled, in which case every row counts as stored.
   */
  private val storedFilter: StoredFilter?
  private val validFilter: IDimensionKeysFilter
  private var commandContext: CommandContext? = null

  private var _resultCount: Long = 0

  /**
   * Builds the value iterator from the reader before delegating.
   */
  constructor(cubeWorkspace: CubeWorkspace, saveCommandInfo: SaveCommandInfo, reader: BufferedReader) : this(cubeWorkspace, saveCommandInfo,
    createDataValuesIterator(cubeWorkspace.metadata, saveCommandInfo, reader)
  )

  /**
   * Throws when the command names no measures.
   */
  constructor(cubeWorkspace: CubeWorkspace, saveCommandInfo: SaveCommandInfo, dataValuesList: Iterator<Array<Any?>>) {
    this.commandContext = OlapContext.tryGetContext(CommandContext::class.java)
    this.cubeWorkspace = cubeWorkspace
    this.saveCommandInfo = saveCommandInfo
    this.dataValuesList = dataValuesList

    val metadata = cubeWorkspace.metadata
    row = InputRow(metadata)
    dimSize = saveCommandInfo.dimensions.size
    dims = metadata.dimensions
    val allDimSize = metadata.dimensions.count
    dimArray = Array(dimSize) { dims[saveCommandInfo.dimensions[it]] }
    measureSize = saveCommandInfo.measures.size
    if (measureSize <= 0) {
      throw Res.getRuntimeException(Res.SaveCommandExecutorException_1)
    }

    meas = cubeWorkspace.metadata.measures
    meaArray = Array(measureSize) { meas[saveCommandInfo.measures[it]] }

    // Catches a dimension named twice across the fixed and listed dimensions. With 4 cube
    // dimensions, 1 fixed plus 3 listed passes; 1 fixed plus 2 listed fails the size check below.
    val dimSet = HashSet<Dimension>()

    val builder = AggShieldRuleFilterBuilder(cubeWorkspace.metadata)

    for (fixDim in saveCommandInfo.fixedDimensions) {
      val name = fixDim.name
      val dimension = dims[name]
      val member = dimension.members[fixDim.value]

      if (!dimSet.add(dimension)) {
        throw Res.getRuntimeException(Res.SaveCommandExecutorException_2, name)
      }
      // Each fixed member also feeds the builder that produces the stored filter.
      builder.scanForSave(dimension, member)
      row.setDimensionValue(name, fixDim.value)
    }

    for (dim in saveCommandInfo.dimensions) {
      if (!dimSet.add(dims[dim])) {
        throw Res.getRuntimeException(Res.SaveCommandExecutorException_3, dim)
      }
    }
    if (dimSet.size != allDimSize) {
      throw Res.getRuntimeException(Res.SaveCommandExecutorException_4, allDimSize)
    }

    storedFilter = if (dynamicCalcEnabled) builder.storedFilter else null
    validFilter = cubeWorkspace.metadata.validDataRules.validFilter
  }

  /**
   * Created lazily on the first call, with one map per listed dimension, indexed like dimArray.
   */
  private var numberToMemberMaps: Array<NumberToElementMap<Member>>? = null

  private fun getNumberToMemberMap(dimIndex: Int): NumberToElementMap<Member> {
    var maps = numberToMemberMaps
    if (maps == null)
      numberToMemberMaps = Array(dimSize) {
        val dim = dimArray[it]
        NumberToElementMap(SaveCommandExecutorGetNumberToMemberMapClosure1x1(dim))
      }.also { maps = it }
    return maps!![dimIndex]
  }

  fun write() {
    this.commandContext?.setState(CommandExecuteState.selectCount, 0)
    // Also the base for the enterWriteLock time, which adds writer.writeLockTime to it.
    val exitQueryLockTime = System.nanoTime()
    this.commandContext?.setTimeState(CommandExecuteState.exitQueryLock, exitQueryLockTime)

    val saveStrategy: IAddOrUpdateStrategy<IMeasureValues> =
      if (saveCommandInfo.isIncrement)
        IncrementStrategy(row, meaArray, meas.count)
      else
        SaveStrategy(row, meaArray)
    cubeWorkspace.createWriter(saveStrategy).use { writer ->
      try {
        val continueToken = CancellableToken.continueToken

        // The iterators return the same array on every call, so its contents are only valid until
        // the next hasNext.
        while (dataValuesList.hasNext()) {
          val values = dataValuesList.next()

          // Cancellation is checked after a row is read, so that row is dropped without being
          // written.
          if (!continueToken.canContinue()) break

          if (dimSize + measureSize != values.size)
            throw Res.getRuntimeException(Res.SaveCommandExecutorException_5, dimSize, measureSize, values.size)

          for (i in 0 until measureSize) {
            row.setMeasureValue(meaArray[i], values[i])
          }
          for (i in 0 until dimSize) {
            val dim = dimArray[i]
            val value = values[measureSize + i]
            // Int values are mapped through the dimension's number map, IntStringPair maps its
            // number together with its value, String is looked up by member name, and Member is
            // used as is.
            when (value) {
              is Int -> row.setDimensionValue(dim, getNumberToMemberMap(i).map(value))
              is IntStringPair -> row.setDimensionValue(dim, getNumberToMemberMap(i).map(value.number, value.value))
              is String -> row.setDimensionValue(dim, dim.members[value])
              is Member -> row.setDimensionValue(dim, value)
              else -> throw NotSupportedException()
            }
          }
          // Stored and valid rows are written and counted. Stored but invalid rows are skipped, or
          // fail under disallowInvalidData. Rows outside the stored filter are never written; they
          // fail under disallowDynamicData, or when invalid under disallowInvalidData.
          val storedMatch = storedFilter == null || storedFilter.match(row.keys)
          // The identity check against AlwaysTrueDimensionKeysFilter avoids calling match.
          val validFilterMatch = (validFilter === AlwaysTrueDimensionKeysFilter || validFilter.match(row.keys))
          if (storedMatch) {
            if (validFilterMatch) {
              writer.addOrUpdate(row.keys, row.values)
              _resultCount++
            } else {
              if (saveCommandInfo.disallowInvalidData) {
                throw Res.getRuntimeException(Res.SaveCommandExecutorException_9, row)
              }
            }
          } else {
            if (saveCommandInfo.disallowDynamicData) {
              throw Res.getRuntimeException(Res.SaveCommandExecutorException_8, row)
            }
            if (!validFilterMatch && saveCommandInfo.disallowInvalidData) {
              throw Res.getRuntimeException(Res.SaveCommandExecutorException_9, row)
            }
          }
        }
        this.commandContext?.setTimeState(CommandExecuteState.enterWriteLock, exitQueryLockTime + writer.writeLockTime)
        this.commandContext?.setState(CommandExecuteState.resultCount, _resultCount)
        this.commandContext?.setTimeState(CommandExecuteState.exitWriteLock)
      } finally {
        // Runs in finally, so the writer is forced and the transaction id recorded even when a row
        // throws.
        ParallelTaskManager.begin().use { writer.force() }
        this.commandContext?.updateTransactionVersion(writer.transactionId)
      }
    }
  }

  /**
   * Reads one JSON array per non-blank line, optionally wrapped as an object with a dataValues
   * key.
   */
  private class DataValuesIteratorV1(private val br: BufferedReader, private val valueTypes: Array<OlapDataTypes>) : Iterator<Array<Any?>> {

    private val values: Array<Any?> = arrayOfNulls<Any>(valueTypes.size)
    private var line: String? = null

    /**
     * Reads and caches the next non-blank line, so calling hasNext twice skips a line, and next
     * only parses what hasNext cached.
     */
    override fun hasNext(): Boolean {
      do {
        line = br.readLine()
      } while (line?.isBlank() == true)
      return line != null
    }

    override fun next(): Array<Any?> {
      val line = this.line
      try {
        StringReader(line).use { sr ->
          if (line != null) {
            // start reading right after the "dataValues" key when the line is wrapped in an object
            val p1 = line.indexOf("{\"dataValues\":")
            // When the wrapper is absent, parsing starts at the first character.
            if (p1 >= 0) {
              sr.skip((p1 + "{\"dataValues\":".length).toLong())
            }
          }
          val reader = ArrayJsonReader(valueTypes, sr, 1)
          // If no array is found, values keeps the previous row's contents.
          if (reader.next()) reader.read(values)
        }
        return values
      } catch (e: Exception) {
        // The error carries the raw line text.
        throw Res.getRuntimeException(Res.SaveCommandExecutorException_6, e, line, e.message)
      }
    }

  }

  /**
   * Parses a single stream of arrays; hasNext does the reading and next returns the same buffer.
   */
  private class DataValuesIteratorV2(br: Reader, valueTypes: Array<OlapDataTypes>) : Iterator<Array<Any?>> {

    private val reader = ArrayJsonReader(valueTypes, br, 1)

    private val values: Array<Any?> = arrayOfNulls<Any>(valueTypes.size)

    private var lineCount: Int = 0

    override fun hasNext(): Boolean {
      try {
        lineCount++
        return if (reader.next()) reader.read(values) else false
      } catch (e: Exception) {
        // lineCount - 1 is the zero-based index of the failing row; unlike V3, the message is
        // formatted here and wrapped in a plain RuntimeException.
        throw RuntimeException(Res.format(Res.SaveCommandExecutorException_6, lineCount - 1, e.message), e)
      }

    }

    override fun next(): Array<Any?> {
      return values
    }

  }

  /**
   * Works like V2, except that the ArrayJsonReader is built without the third argument.
   */
  private class DataValuesIteratorV3(br: Reader, valueTypes: Array<OlapDataTypes>) : Iterator<Array<Any?>> {

    private val reader = ArrayJsonReader(valueTypes, br)

    private val values: Array<Any?> = arrayOfNulls<Any>(valueTypes.size)

    private var lineCount: Int = 0

    override fun hasNext(): Boolean {
      try {
        lineCount++
        return if (reader.next()) reader.read(values) else false
      } catch (e: Exception) {
        throw Res.getRuntimeException(Res.SaveCommandExecutorException_6, e, lineCount - 1, e.message)
      }

    }

    override fun next(): Array<Any?> {
      return values
    }

  }

}
