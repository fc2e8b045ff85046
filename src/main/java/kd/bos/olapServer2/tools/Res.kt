package kd.bos.olapServer2.tools

import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.server.OlapSession

/**
 * 国际化资源信息
 */
object Res {
    private val _bundles = ConcurrentHashMap<Locale, ResourceBundle>()

    private fun getResourceBundle(locale: Locale): ResourceBundle {
        return _bundles.getOrPut(locale) {
            try {
                ResourceBundle.getBundle("core2Exception", locale)
            }
            catch (e: MissingResourceException) {
                //没有找到的时候，返回默认resource
                ResourceBundle.getBundle("core2Exception", Locale.CHINESE)
            }
            catch (e: Exception) {
                throw Exception("获取资源发生错误:" + e)
            }
        }
    }

    val currentBundle: ResourceBundle
        get() = getResourceBundle(OlapSession.currentLocale)

    /**
     * 本地化格式化字符串
     */
    fun format(format: String, vararg args: Any): String {
        val locale = currentBundle.locale
        return String.format(locale, format, *args)
    }

    /**
     * 获取对应的 RuntimeException
     */
    fun getRuntimeException(key: String, vararg args: Any): RuntimeException {
        val locale = currentBundle.locale
        val s = String.format(locale, key, *args)
        return RuntimeException(s)
    }

    /**
     * 获取对应的 RuntimeException
     */
    fun getRuntimeException(key: String, cause: Exception, vararg args: Any): RuntimeException {
        val locale = currentBundle.locale
        val s = String.format(locale, key, *args)
        return RuntimeException(s, cause)
    }

    /**
     * 获取对应的 IndexOutOfBoundsException
     */
    fun getIndexOutOfBoundsException(key: String, vararg args: Any): IndexOutOfBoundsException {
        val locale = currentBundle.locale
        val s = String.format(locale, key, *args)
        return IndexOutOfBoundsException(s)
    }

    /**
     * 获取对应的 IllegalArgumentException
     */
    fun getIllegalArgumentException(key: String, vararg args: Any): IllegalArgumentException {
        val locale = currentBundle.locale
        val s = String.format(locale, key, *args)
        return IllegalArgumentException(s)
    }

    /**
     * 获取对应的 NotSupportedException
     */
    fun getNotSupportedException(key: String, vararg args: Any): NotSupportedException {
        val locale = currentBundle.locale
        val s = String.format(locale, key, *args)
        return NotSupportedException(s)
    }

    /**
     * 获取对应的 NullPointerException
     */
    fun getNullPointerException(key: String, vararg args: Any): NullPointerException {
        val locale = currentBundle.locale
        val s = String.format(locale, key, *args)
        return NullPointerException(s)
    }

    /**
     * 获取对应的 ArrayIndexOutOfBoundsException
     */
    fun getArrayIndexOutOfBoundsException(key: String, vararg args: Any): ArrayIndexOutOfBoundsException {
        val locale = currentBundle.locale
        val s = String.format(locale, key, *args)
        return ArrayIndexOutOfBoundsException(s)
    }

    val abstractAggUnitDependencyContainer_1: String
        get() = currentBundle.getString("AbstractAggUnitDependencyContainer_1")

    val abstractByteBufferException_1: String
        get() = currentBundle.getString("AbstractByteBufferException_1")

    val abstractByteBufferException_2: String
        get() = currentBundle.getString("AbstractByteBufferException_2")

    val abstractByteBufferException_3: String
        get() = currentBundle.getString("AbstractByteBufferException_3")

    val abstractMetadataException_1: String
        get() = currentBundle.getString("AbstractMetadataException_1")

    val abstractMetadataException_2: String
        get() = currentBundle.getString("AbstractMetadataException_2")

    val abstractMetadataException_3: String
        get() = currentBundle.getString("AbstractMetadataException_3")

    val abstractMutableListBooleanException_1: String
        get() = currentBundle.getString("AbstractMutableListBooleanException_1")

    val aggComputingUnitException_1: String
        get() = currentBundle.getString("AggComputingUnitException_1")

    val aggFactorMetadataCommandException_1: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_1")

    val aggFactorMetadataCommandException_2: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_2")

    val aggFactorMetadataCommandException_3: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_3")

    val aggFactorMetadataCommandException_4: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_4")

    val aggFactorMetadataCommandException_5: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_5")

    val aggFactorMetadataCommandException_6: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_6")

    val aggFactorMetadataCommandException_7: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_7")

    val aggFactorMetadataCommandException_8: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_8")

    val aggFactorMetadataCommandException_9: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_9")

    val aggFactorMetadataCommandException_10: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_10")

    val aggOperatorsException_1: String
        get() = currentBundle.getString("AggOperatorsException_1")

    val aggShieldRuleBlackListBuilderException_1: String
        get() = currentBundle.getString("AggShieldRuleBlackListBuilderException_1")

    val aggShieldRuleException_1: String
        get() = currentBundle.getString("AggShieldRuleException_1")

    val aggShieldRuleDataPartitionMetadataItemException_1: String
        get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_1")

    val aggShieldRuleDataPartitionMetadataItemException_2: String
        get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_2")

    val aggShieldRuleDataPartitionMetadataItemException_3: String
        get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_3")

    val aggShieldRuleDataPartitionMetadataItemException_4: String
        get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_4")

    val aggShieldRuleMetadataCommandException_1: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_1")

    val aggShieldRuleMetadataCommandException_2: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_2")

    val aggShieldRuleMetadataCommandException_3: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_3")

    val aggShieldRuleMetadataCommandException_4: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_4")

    val aggShieldRuleMetadataCommandException_5: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_5")

    val aggShieldRuleMetadataCommandException_6: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_6")

    val aggShieldRuleMetadataCommandException_7: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_7")

    val arrayJsonReaderException_1: String
        get() = currentBundle.getString("ArrayJsonReaderException_1")

    val arrayJsonReaderException_2: String
        get() = currentBundle.getString("ArrayJsonReaderException_2")

    val arrayJsonReaderException_3: String
        get() = currentBundle.getString("ArrayJsonReaderException_3")

    val arrayJsonReaderException_4: String
        get() = currentBundle.getString("ArrayJsonReaderException_4")

    val arrayJsonReaderException_5: String
        get() = currentBundle.getString("ArrayJsonReaderException_5")

    val arrayJsonReaderException_6: String
        get() = currentBundle.getString("ArrayJsonReaderException_6")

    val arrayJsonReaderException_7: String
        get() = currentBundle.getString("ArrayJsonReaderException_7")

    val arrayJsonReaderException_8: String
        get() = currentBundle.getString("ArrayJsonReaderException_8")

    val arrayJsonReaderException_9: String
        get() = currentBundle.getString("ArrayJsonReaderException_9")

    val axisException_1: String
        get() = currentBundle.getString("AxisException_1")

    val baseStackException_1: String
        get() = currentBundle.getString("BaseStackException_1")

    val backupUtilExcetion_1: String
        get() = currentBundle.getString("BackupUtilExcetion_1")

    val backupUtilExcetion_2: String
        get() = currentBundle.getString("BackupUtilExcetion_2")

    val backupUtilExcetion_3: String
        get() = currentBundle.getString("BackupUtilExcetion_3")

    val backupUtilExcetion_4: String
        get() = currentBundle.getString("BackupUtilExcetion_4")

    val backupUtilExcetion_5: String
        get() = currentBundle.getString("BackupUtilExcetion_5")

    val cancelCommadException_1: String
        get() = currentBundle.getString("CancelCommadException_1")

    val cellSetException_1: String
        get() = currentBundle.getString("CellSetException_1")

    val checkScopeAndExpress_1: String
        get() = currentBundle.getString("CheckScopeAndExpress_1")

    val checkScopeAndExpress_2: String
        get() = currentBundle.getString("CheckScopeAndExpress_2")

    val commonException_1: String
        get() = currentBundle.getString("CommonException_1")

    val commonException_2: String
        get() = currentBundle.getString("CommonException_2")

    val commonException_3: String
        get() = currentBundle.getString("CommonException_3")

    val commonException_4: String
        get() = currentBundle.getString("CommonException_4")

    val commonException_5: String
        get() = currentBundle.getString("CommonException_5")

    val commonException_6: String
        get() = currentBundle.getString("CommonException_6")

    val commonException_7: String
        get() = currentBundle.getString("CommonException_7")

    val commonException_8: String
        get() = currentBundle.getString("CommonException_8")

    val commonException_9: String
        get() = currentBundle.getString("CommonException_9")

    val commonException_10: String
        get() = currentBundle.getString("CommonException_10")

    val commonException_11: String
        get() = currentBundle.getString("CommonException_11")

    val computingCommandExecutorException_1: String
        get() = currentBundle.getString("ComputingCommandExecutorException_1")

    val computingCommandExecutorException_2: String
        get() = currentBundle.getString("ComputingCommandExecutorException_2")

    val computingLevelException_1: String
        get() = currentBundle.getString("ComputingLevelException_1")

    val computingLevelException_2: String
        get() = currentBundle.getString("ComputingLevelException_2")

    val computingLevelException_3: String
        get() = currentBundle.getString("ComputingLevelException_3")

    val computingLevelException_4: String
        get() = currentBundle.getString("ComputingLevelException_4")

    val computingScopeException_1: String
        get() = currentBundle.getString("ComputingScopeException_1")

    val computingTargetKeyBuilderException_1: String
        get() = currentBundle.getString("ComputingTargetKeyBuilderException_1")

    val computingTaskBuilderException_1: String
        get() = currentBundle.getString("ComputingTaskBuilderException_1")

    val computingTaskBuilderException_2: String
        get() = currentBundle.getString("ComputingTaskBuilderException_2")

    val computingTaskException_1: String
        get() = currentBundle.getString("ComputingTaskException_1")

    val computingTaskException_2: String
        get() = currentBundle.getString("ComputingTaskException_2")

    val computingTaskException_3: String
        get() = currentBundle.getString("ComputingTaskException_3")

    val computingContextException_1: String
        get() = currentBundle.getString("ComputingContextException_1")

    val controlConfigException_1: String
        get() = currentBundle.getString("ControlConfigException_1")

    val collectFactorTask_1: String
        get() = currentBundle.getString("CollectFactorTask_1")

    val cubeException_1: String
        get() = currentBundle.getString("CubeException_1")

    val cubeMetadataCommandException_1: String
        get() = currentBundle.getString("CubeMetadataCommandException_1")

    val cubeMetadataCommandException_2: String
        get() = currentBundle.getString("CubeMetadataCommandException_2")

    val cubeRecoveryException_1: String
        get() = currentBundle.getString("CubeRecoveryException_1")

    val cubeRecoveryException_2: String
        get() = currentBundle.getString("CubeRecoveryException_2")

    val cubeRecoveryException_3: String
        get() = currentBundle.getString("CubeRecoveryException_3")

    val cubeRecoveryException_4: String
        get() = currentBundle.getString("CubeRecoveryException_4")

    val cubeRecoveryException_5: String
        get() = currentBundle.getString("CubeRecoveryException_5")

    val cubeRecoveryException_6: String
        get() = currentBundle.getString("CubeRecoveryException_6")

    val cubeRecoveryException_7: String
        get() = currentBundle.getString("CubeRecoveryException_7")

    val cubeRecoveryException_8: String
        get() = currentBundle.getString("CubeRecoveryException_8")

    val cubeStorageBasicException_1: String
        get() = currentBundle.getString("CubeStorageBasicException_1")

    val cubeStorageBasicException_2: String
        get() = currentBundle.getString("CubeStorageBasicException_2")

    val cubeWorkspaceRebuilderException_1: String
        get() = currentBundle.getString("CubeWorkspaceRebuilderException_1")

    val dimensionBuilderCollectionException_1: String
        get() = currentBundle.getString("DimensionBuilderCollectionException_1")

    val dimensionFilterItemException_1: String
        get() = currentBundle.getString("DimensionFilterItemException_1")

    val dimensionFilterItemException_2: String
        get() = currentBundle.getString("DimensionFilterItemException_2")

    val dimensionFilterItemException_3: String
        get() = currentBundle.getString("DimensionFilterItemException_3")

    val dimensionMetadataCommandException_1: String
        get() = currentBundle.getString("DimensionMetadataCommandException_1")

    val dimensionMetadataCommandException_2: String
        get() = currentBundle.getString("DimensionMetadataCommandException_2")

    val dimensionMetadataCommandException_3: String
        get() = currentBundle.getString("DimensionMetadataCommandException_3")

    val dimensionMetadataCommandException_4: String
        get() = currentBundle.getString("DimensionMetadataCommandException_4")

    val distinctQueryReaderException_1: String
        get() = currentBundle.getString("DistinctQueryReaderException_1")

    val dynamicSizeRangeCollectionTException_1: String
        get() = currentBundle.getString("DynamicSizeRangeCollectionTException_1")

    val expressionMetadataContainerException_1: String
        get() = currentBundle.getString("ExpressionMetadataContainerException_1")

    val expressionMetadataContainerException_2: String
        get() = currentBundle.getString("ExpressionMetadataContainerException_2")

    val expressionParserException_1: String
        get() = currentBundle.getString("ExpressionParserException_1")

    val expressionParserException_2: String
        get() = currentBundle.getString("ExpressionParserException_2")

    val expressionParserException_3: String
        get() = currentBundle.getString("ExpressionParserException_3")

    val expressionParserException_4: String
        get() = currentBundle.getString("ExpressionParserException_4")

    val expressionParserException_5: String
        get() = currentBundle.getString("ExpressionParserException_5")

    val expressionParserException_6: String
        get() = currentBundle.getString("ExpressionParserException_6")

    val felObjectBindingException_1: String
        get() = currentBundle.getString("FelObjectBindingException_1")

    val fileFormatCheckerException_1: String
        get() = currentBundle.getString("FileFormatCheckerException_1")

    val fileToolsException_1: String
        get() = currentBundle.getString("FileToolsException_1")

    val fileToolsException_2: String
        get() = currentBundle.getString("FileToolsException_2")

    val fileToolsException_3: String
        get() = currentBundle.getString("FileToolsException_3")

    val fixedNumberMapSelectorException_1: String
        get() = currentBundle.getString("FixedNumberMapSelectorException_1")

    val funtionManagerException_1: String
        get() = currentBundle.getString("FuntionManagerException_1")

    val funtionManagerException_2: String
        get() = currentBundle.getString("FuntionManagerException_2")

    val inputRowListException_1: String
        get() = currentBundle.getString("InputRowListException_1")

    val inputRowListException_2: String
        get() = currentBundle.getString("InputRowListException_2")

    val intArrayKeyException_1: String
        get() = currentBundle.getString("IntArrayKeyException_1")

    val localRedoException_1: String
        get() = currentBundle.getString("LocalRedoException_1")

    val mappedFileException_1: String
        get() = currentBundle.getString("MappedFileException_1")

    val measureMetadataCommandException_1: String
        get() = currentBundle.getString("MeasureMetadataCommandException_1")

    val measureMetadataCommandException_2: String
        get() = currentBundle.getString("MeasureMetadataCommandException_2")

    val measureMetadataCommandException_3: String
        get() = currentBundle.getString("MeasureMetadataCommandException_3")

    val measureMetadataCommandException_4: String
        get() = currentBundle.getString("MeasureMetadataCommandException_4")

    val measureValuesListException_1: String
        get() = currentBundle.getString("MeasureValuesListException_1")

    val memberCollectionException_1: String
        get() = currentBundle.getString("MemberCollectionException_1")

    val memberCollectionException_2: String
        get() = currentBundle.getString("MemberCollectionException_2")

    val memberMetadataCommandException_1: String
        get() = currentBundle.getString("MemberMetadataCommandException_1")

    val memberMetadataCommandException_2: String
        get() = currentBundle.getString("MemberMetadataCommandException_2")

    val memberMetadataCommandException_3: String
        get() = currentBundle.getString("MemberMetadataCommandException_3")

    val memberMetadataCommandException_4: String
        get() = currentBundle.getString("MemberMetadataCommandException_4")

    val memberMetadataCommandException_5: String
        get() = currentBundle.getString("MemberMetadataCommandException_5")

    val memberMetadataCommandException_6: String
        get() = currentBundle.getString("MemberMetadataCommandException_6")

    val memberMetadataCommandException_7: String
        get() = currentBundle.getString("MemberMetadataCommandException_7")

    val memberMetadataCommandException_8: String
        get() = currentBundle.getString("MemberMetadataCommandException_8")

    val memberMetadataCommandException_9: String
        get() = currentBundle.getString("MemberMetadataCommandException_9")

    val memberMetadataCommandException_10: String
        get() = currentBundle.getString("MemberMetadataCommandException_10")

    val memberMetadataCommandException_11: String
        get() = currentBundle.getString("MemberMetadataCommandException_11")

    val membersKeyException_1: String
        get() = currentBundle.getString("MembersKeyException_1")

    val membersKeyException_2: String
        get() = currentBundle.getString("MembersKeyException_2")

    val memberStorageTypesException_1: String
        get() = currentBundle.getString("MemberStorageTypesException_1")

    val metadataBuilderCollectionException_1: String
        get() = currentBundle.getString("MetadataBuilderCollectionException_1")

    val metadataBuilderCollectionException_2: String
        get() = currentBundle.getString("MetadataBuilderCollectionException_2")

    val metadataCollectionException_1: String
        get() = currentBundle.getString("MetadataCollectionException_1")

    val metadataCollectionException_2: String
        get() = currentBundle.getString("MetadataCollectionException_2")

    val metadataCollectionException_3: String
        get() = currentBundle.getString("MetadataCollectionException_3")

    val metadataCollectionException_4: String
        get() = currentBundle.getString("MetadataCollectionException_4")

    val minBitmapIndexException_1: String
        get() = currentBundle.getString("MinBitmapIndexException_1")

    val minDimensionKeysListException_1: String
        get() = currentBundle.getString("MinDimensionKeysListException_1")

    val minDimensionKeysListException_2: String
        get() = currentBundle.getString("MinDimensionKeysListException_2")

    val minDimensionKeysListException_3: String
        get() = currentBundle.getString("MinDimensionKeysListException_3")

    val multiDimensionAggComputingUnitException_1: String
        get() = currentBundle.getString("MultiDimensionAggComputingUnitException_1")

    val multiDimensionAggComputingUnitException_2: String
        get() = currentBundle.getString("MultiDimensionAggComputingUnitException_2")

    val multiDimensionAggComputingUnitException_3: String
        get() = currentBundle.getString("MultiDimensionAggComputingUnitException_3")

    val multiDimensionAggComputingUnitException_4: String
        get() = currentBundle.getString("MultiDimensionAggComputingUnitException_4")

    val multiDimensionAggComputingUnitException_5: String
        get() = currentBundle.getString("MultiDimensionAggComputingUnitException_5")

    val multiDimensionAggUnitException_1: String
        get() = currentBundle.getString("MultiDimensionAggUnitException_1")

    val multiDimensionAggUnitException_2: String
        get() = currentBundle.getString("MultiDimensionAggUnitException_2")

    val multiDimensionAggUnitException_3: String
        get() = currentBundle.getString("MultiDimensionAggUnitException_3")

    val mutableBitSetException_1: String
        get() = currentBundle.getString("MutableBitSetException_1")

    val mutableListWithNullException_1: String
        get() = currentBundle.getString("MutableListWithNullException_1")

    val mutableHeapByteException_1: String
        get() = currentBundle.getString("MutableHeapByteException_1")

    val mutableCanSetListCombinationException_1: String
        get() = currentBundle.getString("MutableCanSetListCombinationException_1")

    val numberToElementMapException_1: String
        get() = currentBundle.getString("NumberToElementMapException_1")

    val olapLockManagerException_1: String
        get() = currentBundle.getString("OlapLockManagerException_1")

    val olapWorkspaceException_1: String
        get() = currentBundle.getString("OlapWorkspaceException_1")

    val olapWorkspaceException_2: String
        get() = currentBundle.getString("OlapWorkspaceException_2")

    val olapWorkspaceException_3: String
        get() = currentBundle.getString("OlapWorkspaceException_3")

    val olapWorkspaceException_4: String
        get() = currentBundle.getString("OlapWorkspaceException_4")

    val olapWorkspaceException_5: String
        get() = currentBundle.getString("OlapWorkspaceException_5")

    val olapWorkspaceException_6: String
        get() = currentBundle.getString("OlapWorkspaceException_6")

    val olapWorkspaceException_7: String
        get() = currentBundle.getString("OlapWorkspaceException_7")

    val olapWorkspaceException_8: String
        get() = currentBundle.getString("OlapWorkspaceException_8")

    val olapWorkspaceException_9: String
        get() = currentBundle.getString("OlapWorkspaceException_9")

    val overrideDataException_1: String
        get() = currentBundle.getString("OverrideDataException_1")

    val overrideDataException_2: String
        get() = currentBundle.getString("OverrideDataException_2")

    val overrideSingleDataException_1: String
        get() = currentBundle.getString("OverrideSingleDataException_1")

    val overrideDataCollectionException_1: String
        get() = currentBundle.getString("OverrideDataCollectionException_1")

    val partitionMetadataCommand_1: String
        get() = currentBundle.getString("PartitionMetadataCommand_1")

    val partitionMetadataCommand_2: String
        get() = currentBundle.getString("PartitionMetadataCommand_2")

    val pathsException_1: String
        get() = currentBundle.getString("PathsException_1")

    val position2NumberMapException_1: String
        get() = currentBundle.getString("Position2NumberMapException_1")

    val propertyBagException_1: String
        get() = currentBundle.getString("PropertyBagException_1")

    val queryJsonWriterException_1: String
        get() = currentBundle.getString("QueryJsonWriterException_1")

    val queryTaskBuilderException_1: String
        get() = currentBundle.getString("QueryTaskBuilderException_1")

    val queryTaskBuilderException_2: String
        get() = currentBundle.getString("QueryTaskBuilderException_2")

    val readedRedoPageException_1: String
        get() = currentBundle.getString("ReadedRedoPageException_1")

    val recoveryMixTransactionLogException_1: String
        get() = currentBundle.getString("RecoveryMixTransactionLogException_1")

    val recoveryMixTransactionLogException_2: String
        get() = currentBundle.getString("RecoveryMixTransactionLogException_2")

    val recoveryMixTransactionLogException_3: String
        get() = currentBundle.getString("RecoveryMixTransactionLogException_3")

    val recoveryMixTransactionLogException_4: String
        get() = currentBundle.getString("RecoveryMixTransactionLogException_4")

    val redoFileException_1: String
        get() = currentBundle.getString("RedoFileException_1")

    val redoFileException_2: String
        get() = currentBundle.getString("RedoFileException_2")

    val redoReceiverException_1: String
        get() = currentBundle.getString("RedoReceiverException_1")

    val redoReceiverException_2: String
        get() = currentBundle.getString("RedoReceiverException_2")

    val redoReceiverException_3: String
        get() = currentBundle.getString("RedoReceiverException_3")

    val redoSenderException_1: String
        get() = currentBundle.getString("RedoSenderException_1")

    val redoSenderException_2: String
        get() = currentBundle.getString("RedoSenderException_2")

    val redoSenderException_3: String
        get() = currentBundle.getString("RedoSenderException_3")

    val redoSenderException_4: String
        get() = currentBundle.getString("RedoSenderException_4")

    val redoSenderException_5: String
        get() = currentBundle.getString("RedoSenderException_5")

    val redoSenderException_6: String
        get() = currentBundle.getString("RedoSenderException_6")

    val redoTypeException_1: String
        get() = currentBundle.getString("RedoTypeException_1")

    val replicationManagerException_1: String
        get() = currentBundle.getString("ReplicationManagerException_1")

    val replicationManagerException_2: String
        get() = currentBundle.getString("ReplicationManagerException_2")

    val replicationManagerException_3: String
        get() = currentBundle.getString("ReplicationManagerException_3")

    val replicationManagerException_4: String
        get() = currentBundle.getString("ReplicationManagerException_4")

    val replicationMasterException_1: String
        get() = currentBundle.getString("ReplicationMasterException_1")

    val replicationMasterException_2: String
        get() = currentBundle.getString("ReplicationMasterException_2")

    val replicationSlaveException_1: String
        get() = currentBundle.getString("ReplicationSlaveException_1")

    val replayCoordinatorException_2: String
        get() = currentBundle.getString("ReplayCoordinatorException_2")

    val replayCoordinatorException_3: String
        get() = currentBundle.getString("ReplayCoordinatorException_3")

    val roaringLongBitSetException_1: String
        get() = currentBundle.getString("RoaringLongBitSetException_1")

    val runLengthMutableListIntException_1: String
        get() = currentBundle.getString("RunLengthMutableListIntException_1")

    val saveCommandExecutorException_1: String
        get() = currentBundle.getString("SaveCommandExecutorException_1")

    val saveCommandExecutorException_2: String
        get() = currentBundle.getString("SaveCommandExecutorException_2")

    val saveCommandExecutorException_3: String
        get() = currentBundle.getString("SaveCommandExecutorException_3")

    val saveCommandExecutorException_4: String
        get() = currentBundle.getString("SaveCommandExecutorException_4")

    val saveCommandExecutorException_5: String
        get() = currentBundle.getString("SaveCommandExecutorException_5")

    val saveCommandExecutorException_6: String
        get() = currentBundle.getString("SaveCommandExecutorException_6")

    val saveCommandExecutorException_7: String
        get() = currentBundle.getString("SaveCommandExecutorException_7")

    val saveCommandInfoException_1: String
        get() = currentBundle.getString("SaveCommandInfoException_1")

    val seqLogSettingException_1: String
        get() = currentBundle.getString("SeqLogSettingException_1")

    val seqLogSettingException_2: String
        get() = currentBundle.getString("SeqLogSettingException_2")

    val seqLogSettingException_3: String
        get() = currentBundle.getString("SeqLogSettingException_3")

    val scriptBuiltException_2: String
        get() = currentBundle.getString("ScriptBuiltException_2")

    val scriptBuiltException_3: String
        get() = currentBundle.getString("ScriptBuiltException_3")

    val scriptBuiltinException_1: String
        get() = currentBundle.getString("ScriptBuiltinException_1")

    val signalTypeException_1: String
        get() = currentBundle.getString("SignalTypeException_1")

    val statusAccessStrategyException_1: String
        get() = currentBundle.getString("StatusAccessStrategyException_1")

    val stringValidatorException_1: String
        get() = currentBundle.getString("StringValidatorException_1")

    val stringValidatorException_2: String
        get() = currentBundle.getString("StringValidatorException_2")

    val stringValidatorException_3: String
        get() = currentBundle.getString("StringValidatorException_3")

    val stringValidatorException_4: String
        get() = currentBundle.getString("StringValidatorException_4")

    val stringValidatorException_5: String
        get() = currentBundle.getString("StringValidatorException_5")

    val stringValidatorException_6: String
        get() = currentBundle.getString("StringValidatorException_6")

    val stringValidatorException_7: String
        get() = currentBundle.getString("StringValidatorException_7")

    val transactionManagerException_1: String
        get() = currentBundle.getString("TransactionManagerException_1")

    val transactionManagerException_2: String
        get() = currentBundle.getString("TransactionManagerException_2")

    val tranStatusException_1: String
        get() = currentBundle.getString("TranStatusException_1")

    val unitDependencyMapperContainerException_1: String
        get() = currentBundle.getString("UnitDependencyMapperContainerException_1")

    val unitDependencyMapperContainerException_2: String
        get() = currentBundle.getString("UnitDependencyMapperContainerException_2")

    val unitDependencyMapperContainerException_3: String
        get() = currentBundle.getString("UnitDependencyMapperContainerException_3")

    val unitDependencyMapperContainerException_4: String
        get() = currentBundle.getString("UnitDependencyMapperContainerException_4")

    val unitDependencyMapperContainerException_5: String
        get() = currentBundle.getString("UnitDependencyMapperContainerException_5")

    val unsupportedCommandInfoException: String
        get() = currentBundle.getString("UnsupportedCommandInfoException")

    val unsupportedDataTypeException: String
        get() = currentBundle.getString("UnsupportedDataTypeException")

    val valuePairException_1: String
        get() = currentBundle.getString("ValuePairException_1")

    val versionException_1: String
        get() = currentBundle.getString("VersionException_1")

    val zipIntSerializerException_1: String
        get() = currentBundle.getString("ZipIntSerializerException_1")

    val cubeWorkspaceNullException: String
        get() = currentBundle.getString("CubeWorkspaceNullException")

    val factorFunctionExecutorException_2: String
        get() = currentBundle.getString("FactorFunctionExecutorException_2")

    val cubeBenchmarkTaskName: String
        get() = currentBundle.getString("CubeBenchmarkTaskName")

    val queryBenchmarkTaskName: String
        get() = currentBundle.getString("QueryBenchmarkTaskName")

    val computingBenchmarkTaskName: String
        get() = currentBundle.getString("ComputingBenchmarkTaskName")

    val multiCPUBenchmarkTaskName: String
        get() = currentBundle.getString("MultiCPUBenchmarkTaskName")

    val multiMemoryBenchmarkTaskNmae: String
        get() = currentBundle.getString("MultiMemoryBenchmarkTaskNmae")

    val multiIOBenchmarkTaskName: String
        get() = currentBundle.getString("MultiIOBenchmarkTaskName")

    val notEnoughDiskSpace: String
        get() = currentBundle.getString("NotEnoughDiskSpace")

    val xObjectException_1: String
        get() = currentBundle.getString("XObjectException_1")

    val xObjectException_2: String
        get() = currentBundle.getString("XObjectException_2")

    val xObjectException_3: String
        get() = currentBundle.getString("XObjectException_3")

    val xObjectSessionException_1: String
        get() = currentBundle.getString("XObjectSessionException_1")

    val xObjectStorageException_1: String
        get() = currentBundle.getString("XObjectStorageException_1")

    val writedRedoFileException_1: String
        get() = currentBundle.getString("WritedRedoFileException_1")

    //-------------------------------------------------------------
    // 以下文本只在类加载时读取一次
    //-------------------------------------------------------------

    val aggShieldRuleFunctionExecutorDescription = currentBundle.getString("AggShieldRuleFunctionExecutorDescription")

    val cubeCountFunctionExecutorDescription = currentBundle.getString("CubeCountFunctionExecutorDescription")

    val cubeStructureFunctionExecutorDescription = currentBundle.getString("CubeStructureFunctionExecutorDescription")

    val cubeZipInfoFunctionExecutorDescription = currentBundle.getString("CubeZipInfoFunctionExecutorDescription")

    val cubeZipInfoFunctionExecutorResult_1 = currentBundle.getString("CubeZipInfoFunctionExecutorResult_1")

    val cubeZipInfoFunctionExecutorResult_2 = currentBundle.getString("CubeZipInfoFunctionExecutorResult_2")

    val cubeZipInfoFunctionExecutorResult_3 = currentBundle.getString("CubeZipInfoFunctionExecutorResult_3")

    val cubeZipInfoFunctionExecutorResult_4 = currentBundle.getString("CubeZipInfoFunctionExecutorResult_4")

    val dBStructureFunctionExecutorDescription = currentBundle.getString("DBStructureFunctionExecutorDescription")

    val healthReportFunctionExecutorDescription = currentBundle.getString("HealthReportFunctionExecutorDescription")

    val metadataNamesFunctionExecutorDescription = currentBundle.getString("MetadataNamesFunctionExecutorDescription")

    val metadataNamesFunctionExecutorParam_1 = currentBundle.getString("MetadataNamesFunctionExecutorParam_1")

    val metadataNamesFunctionExecutorParam_2 = currentBundle.getString("MetadataNamesFunctionExecutorParam_2")

    val partitionFunctionExecutorDescription = currentBundle.getString("PartitionFunctionExecutorDescription")

    val propertyFunctionExecutorDescription = currentBundle.getString("PropertyFunctionExecutorDescription")

    val propertyFunctionExecutorParam_1 = currentBundle.getString("PropertyFunctionExecutorParam_1")

    val factorFunctionExecutorDescription = currentBundle.getString("FactorFunctionExecutorDescription")

    val factorFunctionExecutorParam_1 = currentBundle.getString("FactorFunctionExecutorParam_1")

    val dynamicInfoFunctionExecutorDescription = currentBundle.getString("DynamicInfoFunctionExecutorDescription")

    val metadataXFileDatabaseException_1 = currentBundle.getString("MetadataXFileDatabaseException_1")

    val threadTracesFunctionExecutor_Description = currentBundle.getString("ThreadTracesFunctionExecutor_Description")

    val validDataRuleMetadataCommandException_1 = currentBundle.getString("ValidDataRuleMetadataCommandException_1")

    val defaultValidDataRuleMetadataItemException_1 = currentBundle.getString("DefaultValidDataRuleMetadataItemException_1")

    val defaultValidDataRuleMetadataItemException_2 = currentBundle.getString("DefaultValidDataRuleMetadataItemException_2")

    val defaultValidDataRuleMetadataItemException_3 = currentBundle.getString("DefaultValidDataRuleMetadataItemException_3")

    val defaultValidDataRuleMetadataItemException_4 = currentBundle.getString("DefaultValidDataRuleMetadataItemException_4")

    val defaultValidDataRuleMetadataItemException_5 = currentBundle.getString("DefaultValidDataRuleMetadataItemException_5")

    val defaultValidDataRuleBuilderException_1 = currentBundle.getString("DefaultValidDataRuleBuilderException_1")

    val defaultValidDataRuleBuilderException_2 = currentBundle.getString("DefaultValidDataRuleBuilderException_2")

    val defaultValidDataRuleBuilderException_3 = currentBundle.getString("DefaultValidDataRuleBuilderException_3")

    val defaultValidDataRuleFunctionExecutorDescription = currentBundle.getString("DefaultValidDataRuleFunctionExecutorDescription")

    val saveCommandExecutorException_8: String
        get() = currentBundle.getString("SaveCommandExecutorException_8")

    val saveCommandExecutorException_9: String
        get() = currentBundle.getString("SaveCommandExecutorException_9")

    val memberBuilderCollectionException_1: String
        get() = currentBundle.getString("MemberBuilderCollectionException_1")

    val cubeDataLockException_1: String
        get() = currentBundle.getString("CubeDataLockException_1")

    val memberInfoExecutorDescription: String
        get() = currentBundle.getString("MemberInfoExecutorDescription")

    val memberInfoExecutorParam_1: String
        get() = currentBundle.getString("MemberInfoExecutorParam_1")

    val memberInfoExecutorParam_2: String
        get() = currentBundle.getString("MemberInfoExecutorParam_2")

    val metadataSandboxCommandExecutorException_1: String
        get() = currentBundle.getString("MetadataSandboxCommandExecutorException_1")

    val sandboxUtilsException_1: String
        get() = currentBundle.getString("SandboxUtilsException_1")

    val immutableRunLengthListInt_1: String
        get() = currentBundle.getString("ImmutableRunLengthListInt_1")

    val timeCubeBackupCommandExecutorException_1: String
        get() = currentBundle.getString("TimeCubeBackupCommandExecutorException_1")

    val timeCubeBackupException_1: String
        get() = currentBundle.getString("TimeCubeBackupException_1")

    val timeCubeBackupException_2: String
        get() = currentBundle.getString("TimeCubeBackupException_2")

    val replayCubeException_1: String
        get() = currentBundle.getString("ReplayCubeException_1")

    val olapMetadataLockException_1: String
        get() = currentBundle.getString("OlapMetadataLockException_1")

    val recoveryFilesParserException_1: String
        get() = currentBundle.getString("RecoveryFilesParserException_1")

    val recoveryFilesParserException_2: String
        get() = currentBundle.getString("RecoveryFilesParserException_2")
}
