/*
 * Supplies localized message text for the OLAP server from the resource bundle family
 * "core2Exception" and turns such text into exception objects. Bundles are loaded on demand into a
 * per-locale cache, and currentBundle picks the entry for the session locale each time it is read.
 * Every text property reads one fixed key from that bundle. The exception factories use a pattern
 * as the format string, format it with the bundle's own locale, and return the exception without
 * throwing it, so callers write throw around them. Most text properties are re-read on every
 * access, but one block is read once when the object initializes, which freezes that text in the
 * locale current at that moment.
 */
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
    /**
     * Cache of loaded bundles, keyed by the locale that was asked for rather than the locale the
     * loaded bundle turned out to have. A fallback bundle is therefore stored under the requested
     * key, and later requests for that locale reuse it without trying the lookup again. This field
     * must stay declared above the eagerly initialized text properties further down. Object
     * properties initialize top to bottom, and those properties call getResourceBundle while they
     * initialize, so this map must already exist.
     */
    private val _bundles = ConcurrentHashMap<Locale, ResourceBundle>()

    /**
     * Returns the cached bundle for locale and loads it on first use. If the JDK lookup finds no
     * bundle at all for the requested locale, the Chinese bundle is loaded instead. Any other
     * failure is rethrown as a plain Exception.
     */
    private fun getResourceBundle(locale: Locale): ResourceBundle {
        // On a ConcurrentMap, getOrPut goes through putIfAbsent. Two threads that miss at the same
        // time may both run the loader, but only the first bundle stored is kept, and both callers
        // receive that same instance.
        return _bundles.getOrPut(locale) {
            try {
                // getBundle already walks its own candidate chain: language and country variants,
                // then the JVM default locale, then the base bundle. A MissingResourceException
                // here therefore means none of those exist. For example, if a base bundle exists,
                // an unknown locale quietly resolves to it and the catch below never runs.
                ResourceBundle.getBundle("core2Exception", locale)
            }
            catch (e: MissingResourceException) {
                //没有找到的时候，返回默认resource
                ResourceBundle.getBundle("core2Exception", Locale.CHINESE)
            }
            catch (e: Exception) {
                // This branch handles failures other than a missing bundle. A
                // MissingResourceException thrown by the Chinese retry in the catch above does not
                // reach this clause, because one catch clause does not cover code inside a sibling
                // catch. That exception leaves getOrPut directly, and nothing is cached for the
                // locale. The new Exception carries e only as text, appended to the prefix through
                // string concatenation, which calls e.toString().
                throw Exception("获取资源发生错误:" + e)
            }
        }
    }

    /**
     * Resolved again on every read from OlapSession.currentLocale, so two reads can return
     * different bundles if that value changes between them. Once a locale has been loaded, each
     * read costs one map lookup.
     */
    val currentBundle: ResourceBundle
        get() = getResourceBundle(OlapSession.currentLocale)

    /**
     * 本地化格式化字符串
     */
    fun format(format: String, vararg args: Any?): String {
        // Uses the locale of the bundle actually loaded rather than the session locale, so numbers
        // are formatted to match the language of the text. The two differ when getBundle fell back
        // to a parent or to the default locale, or when the Chinese retry ran.
        val locale = currentBundle.locale
        // Example: the pattern "%,.2f" with 1234.5 yields "1,234.50" under Locale.CHINESE and
        // "1.234,50" under Locale.GERMAN. If there are fewer arguments than specifiers,
        // String.format throws MissingFormatArgumentException; extra arguments are ignored.
        return String.format(locale, format, *args)
    }

    /**
     * 获取对应的 RuntimeException
     */
    fun getRuntimeException(key: String, vararg args: Any?): RuntimeException {
        // The parameter named key is used directly as the format pattern and is never looked up in
        // the bundle. Callers pass text already read through one of the properties below. The
        // bundle is consulted here only for its locale.
        val locale = currentBundle.locale
        // The pattern is parsed even when args is empty. A literal percent sign in the text must
        // therefore be written %%; otherwise this call can throw an IllegalFormatException instead
        // of producing the exception.
        val s = String.format(locale, key, *args)
        // The exception is returned, not thrown. For example, getRuntimeException("%s missing",
        // "c1") returns a RuntimeException whose message is "c1 missing", and the caller must
        // throw it.
        return RuntimeException(s)
    }

    /**
     * 获取对应的 RuntimeException
     */
    fun getRuntimeException(key: String, cause: Exception, vararg args: Any?): RuntimeException {
        // Same as the overload above, except the cause comes right after the pattern. The second
        // positional argument is therefore always taken as the cause, and the format arguments
        // start from the third.
        val locale = currentBundle.locale
        // If String.format throws here, that exception propagates in place of the one being built,
        // and cause never gets attached to anything the caller receives.
        val s = String.format(locale, key, *args)
        // The cause goes to the RuntimeException constructor, so its stack trace is printed under
        // "Caused by" when this exception is printed.
        return RuntimeException(s, cause)
    }

    /**
     * 获取对应的 IndexOutOfBoundsException
     */
    fun getIndexOutOfBoundsException(key: String, vararg args: Any?): IndexOutOfBoundsException {
        // Same formatting path as getRuntimeException; only the returned class differs, so a catch
        // for IndexOutOfBoundsException or any of its supertypes receives it.
        val locale = currentBundle.locale
        val s = String.format(locale, key, *args)
        return IndexOutOfBoundsException(s)
    }

    /**
     * 获取对应的 IllegalArgumentException
     */
    fun getIllegalArgumentException(key: String, vararg args: Any?): IllegalArgumentException {
        // The message language is fixed when this factory runs, because the bundle locale is read
        // now. Printing or logging the exception later does not re-localize it.
        val locale = currentBundle.locale
        val s = String.format(locale, key, *args)
        return IllegalArgumentException(s)
    }

    /**
     * 获取对应的 NotSupportedException
     */
    fun getNotSupportedException(key: String, vararg args: Any?): NotSupportedException {
        // Only a constructor of NotSupportedException that takes the formatted String is used
        // here. What that class does with the text is decided inside it.
        val locale = currentBundle.locale
        val s = String.format(locale, key, *args)
        return NotSupportedException(s)
    }

    /**
     * 获取对应的 NullPointerException
     */
    fun getNullPointerException(key: String, vararg args: Any?): NullPointerException {
        // Builds the NullPointerException as an ordinary object carrying the localized message.
        // Nothing happens until the caller throws it.
        val locale = currentBundle.locale
        val s = String.format(locale, key, *args)
        return NullPointerException(s)
    }

    /**
     * 获取对应的 ArrayIndexOutOfBoundsException
     */
    fun getArrayIndexOutOfBoundsException(key: String, vararg args: Any?): ArrayIndexOutOfBoundsException {
        // ArrayIndexOutOfBoundsException is a subclass of IndexOutOfBoundsException, so handlers
        // that catch results of getIndexOutOfBoundsException also catch this one.
        val locale = currentBundle.locale
        val s = String.format(locale, key, *args)
        return ArrayIndexOutOfBoundsException(s)
    }

    /**
     * 以资源字符串为格式的异常: Res.Xxx_1.runtimeException、Res.Xxx_1.getRuntimeException(args)
     */
    val String.runtimeException: RuntimeException
        get() = Res.getRuntimeException(this)

    /**
     * Like runtimeException above, this extension uses the receiver String as the pattern and
     * formats it with no arguments. Because these extensions are members of Res, they can be
     * written as text.notSupportedException wherever Res is an implicit receiver, for example
     * inside with(Res) { ... }.
     */
    val String.notSupportedException: NotSupportedException
        get() = Res.getNotSupportedException(this)

    /**
     * The rename is needed because this member extension compiles to a JVM method taking (String,
     * Object[]), the same signature as getRuntimeException(key, vararg args) above, so the two
     * would clash. The getter for String.runtimeException compiles to a method taking only String
     * and needs no rename. Inside the body, Res.getRuntimeException resolves to the non-extension
     * overload, because the explicit receiver Res is not a String.
     */
    @JvmName("getRuntimeExceptionOf")
    fun String.getRuntimeException(vararg args: Any?): RuntimeException = Res.getRuntimeException(this, *args)

    /**
     * Renamed to avoid the same signature clash with getNotSupportedException(key, vararg args).
     * From Java it is called as getNotSupportedExceptionOf(text, args) on the object instance.
     */
    @JvmName("getNotSupportedExceptionOf")
    fun String.getNotSupportedException(vararg args: Any?): NotSupportedException = Res.getNotSupportedException(this, *args)

    /**
     * Every getter in this run asks currentBundle for its fixed key on each read, so the text
     * follows the session locale at the moment of access. Once the locale's bundle is cached, a
     * read costs one map lookup plus getString.
     */
    val AbstractAggUnitDependencyContainer_1: String
        get() = currentBundle.getString("AbstractAggUnitDependencyContainer_1")

    /**
     * getString searches this bundle and then its parent chain. If no bundle in that chain holds
     * the key, it throws MissingResourceException where the property is read, not when Res
     * initializes.
     */
    val AbstractByteBufferException_1: String
        get() = currentBundle.getString("AbstractByteBufferException_1")

    val AbstractByteBufferException_2: String
        get() = currentBundle.getString("AbstractByteBufferException_2")

    val AbstractByteBufferException_3: String
        get() = currentBundle.getString("AbstractByteBufferException_3")

    /**
     * Only the quoted key reaches the bundle; the property name is just the accessor. Renaming the
     * property leaves the entry that is looked up unchanged, while editing the literal changes
     * which entry is read.
     */
    val AbstractMetadataException_1: String
        get() = currentBundle.getString("AbstractMetadataException_1")

    val AbstractMetadataException_2: String
        get() = currentBundle.getString("AbstractMetadataException_2")

    val AbstractMetadataException_3: String
        get() = currentBundle.getString("AbstractMetadataException_3")

    val AbstractMutableListBooleanException_1: String
        get() = currentBundle.getString("AbstractMutableListBooleanException_1")

    /**
     * Texts like this serve as the pattern for the factories above. For example, throw
     * Res.getRuntimeException(Res.AggComputingUnitException_1, x) formats x into the text using
     * the bundle's locale.
     */
    val AggComputingUnitException_1: String
        get() = currentBundle.getString("AggComputingUnitException_1")

    /**
     * getString matches whole keys, so each numbered key in this group, _1 through _10, is a
     * separate entry; _10 has no tie to _1 through its shared prefix.
     */
    val AggFactorMetadataCommandException_1: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_1")

    val AggFactorMetadataCommandException_2: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_2")

    val AggFactorMetadataCommandException_3: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_3")

    val AggFactorMetadataCommandException_4: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_4")

    val AggFactorMetadataCommandException_5: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_5")

    val AggFactorMetadataCommandException_6: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_6")

    val AggFactorMetadataCommandException_7: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_7")

    val AggFactorMetadataCommandException_8: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_8")

    val AggFactorMetadataCommandException_9: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_9")

    val AggFactorMetadataCommandException_10: String
        get() = currentBundle.getString("AggFactorMetadataCommandException_10")

    val AggOperatorsException_1: String
        get() = currentBundle.getString("AggOperatorsException_1")

    val AggShieldRuleBlackListBuilderException_1: String
        get() = currentBundle.getString("AggShieldRuleBlackListBuilderException_1")

    val AggShieldRuleException_1: String
        get() = currentBundle.getString("AggShieldRuleException_1")

    val AggShieldRuleDataPartitionMetadataItemException_1: String
        get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_1")

    val AggShieldRuleDataPartitionMetadataItemException_2: String
        get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_2")

    val AggShieldRuleDataPartitionMetadataItemException_3: String
        get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_3")

    val AggShieldRuleDataPartitionMetadataItemException_4: String
        get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_4")

    /**
     * Because the getter returns fresh text on each read, storing the value in a long-lived field
     * would pin it to the locale of whoever read it first.
     */
    val AggShieldRuleMetadataCommandException_1: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_1")

    val AggShieldRuleMetadataCommandException_2: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_2")

    val AggShieldRuleMetadataCommandException_3: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_3")

    val AggShieldRuleMetadataCommandException_4: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_4")

    val AggShieldRuleMetadataCommandException_5: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_5")

    val AggShieldRuleMetadataCommandException_6: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_6")

    val AggShieldRuleMetadataCommandException_7: String
        get() = currentBundle.getString("AggShieldRuleMetadataCommandException_7")

    /**
     * If a key maps to an object that is not a String, getString throws ClassCastException instead
     * of returning text.
     */
    val ArrayJsonReaderException_1: String
        get() = currentBundle.getString("ArrayJsonReaderException_1")

    val ArrayJsonReaderException_2: String
        get() = currentBundle.getString("ArrayJsonReaderException_2")

    val ArrayJsonReaderException_3: String
        get() = currentBundle.getString("ArrayJsonReaderException_3")

    val ArrayJsonReaderException_4: String
        get() = currentBundle.getString("ArrayJsonReaderException_4")

    val ArrayJsonReaderException_5: String
        get() = currentBundle.getString("ArrayJsonReaderException_5")

    val ArrayJsonReaderException_6: String
        get() = currentBundle.getString("ArrayJsonReaderException_6")

    val ArrayJsonReaderException_7: String
        get() = currentBundle.getString("ArrayJsonReaderException_7")

    val ArrayJsonReaderException_8: String
        get() = currentBundle.getString("ArrayJsonReaderException_8")

    val ArrayJsonReaderException_9: String
        get() = currentBundle.getString("ArrayJsonReaderException_9")

    /**
     * Two reads of the same property during one operation give the same text only while
     * OlapSession.currentLocale stays unchanged between them.
     */
    val AxisException_1: String
        get() = currentBundle.getString("AxisException_1")

    val BaseStackException_1: String
        get() = currentBundle.getString("BaseStackException_1")

    /**
     * getString compares keys exactly and is case-sensitive, so the resource files must spell this
     * entry exactly as the literal does.
     */
    val BackupUtilExcetion_1: String
        get() = currentBundle.getString("BackupUtilExcetion_1")

    val BackupUtilExcetion_2: String
        get() = currentBundle.getString("BackupUtilExcetion_2")

    val BackupUtilExcetion_3: String
        get() = currentBundle.getString("BackupUtilExcetion_3")

    val BackupUtilExcetion_4: String
        get() = currentBundle.getString("BackupUtilExcetion_4")

    val BackupUtilExcetion_5: String
        get() = currentBundle.getString("BackupUtilExcetion_5")

    val CancelCommadException_1: String
        get() = currentBundle.getString("CancelCommadException_1")

    val CellSetException_1: String
        get() = currentBundle.getString("CellSetException_1")

    val CheckScopeAndExpress_1: String
        get() = currentBundle.getString("CheckScopeAndExpress_1")

    val CheckScopeAndExpress_2: String
        get() = currentBundle.getString("CheckScopeAndExpress_2")

    /**
     * When this text is turned into an exception through String.runtimeException, it is still
     * parsed by String.format, so any percent sign stored in the text acts as a format specifier.
     */
    val CommonException_1: String
        get() = currentBundle.getString("CommonException_1")

    val CommonException_2: String
        get() = currentBundle.getString("CommonException_2")

    val CommonException_3: String
        get() = currentBundle.getString("CommonException_3")

    val CommonException_4: String
        get() = currentBundle.getString("CommonException_4")

    val CommonException_5: String
        get() = currentBundle.getString("CommonException_5")

    val CommonException_6: String
        get() = currentBundle.getString("CommonException_6")

    val CommonException_7: String
        get() = currentBundle.getString("CommonException_7")

    val CommonException_8: String
        get() = currentBundle.getString("CommonException_8")

    val CommonException_9: String
        get() = currentBundle.getString("CommonException_9")

    val CommonException_10: String
        get() = currentBundle.getString("CommonException_10")

    val CommonException_11: String
        get() = currentBundle.getString("CommonException_11")

    /**
     * If a locale's own bundle lacks this key, getString searches only that bundle's parent chain.
     * The Chinese bundle is searched only when it is the bundle getBundle returned or lies in that
     * chain.
     */
    val ComputingCommandExecutorException_1: String
        get() = currentBundle.getString("ComputingCommandExecutorException_1")

    val ComputingCommandExecutorException_2: String
        get() = currentBundle.getString("ComputingCommandExecutorException_2")

    val ComputingLevelException_1: String
        get() = currentBundle.getString("ComputingLevelException_1")

    val ComputingLevelException_2: String
        get() = currentBundle.getString("ComputingLevelException_2")

    val ComputingLevelException_3: String
        get() = currentBundle.getString("ComputingLevelException_3")

    val ComputingLevelException_4: String
        get() = currentBundle.getString("ComputingLevelException_4")

    val ComputingScopeException_1: String
        get() = currentBundle.getString("ComputingScopeException_1")

    val ComputingTargetKeyBuilderException_1: String
        get() = currentBundle.getString("ComputingTargetKeyBuilderException_1")

    val ComputingTaskBuilderException_1: String
        get() = currentBundle.getString("ComputingTaskBuilderException_1")

    val ComputingTaskBuilderException_2: String
        get() = currentBundle.getString("ComputingTaskBuilderException_2")

    /**
     * Which factory receives a text decides only the exception class. The same text handed to
     * getRuntimeException or getIllegalArgumentException produces the same message.
     */
    val ComputingTaskException_1: String
        get() = currentBundle.getString("ComputingTaskException_1")

    val ComputingTaskException_2: String
        get() = currentBundle.getString("ComputingTaskException_2")

    val ComputingTaskException_3: String
        get() = currentBundle.getString("ComputingTaskException_3")

    val ComputingContextException_1: String
        get() = currentBundle.getString("ComputingContextException_1")

    val ControlConfigException_1: String
        get() = currentBundle.getString("ControlConfigException_1")

    val CollectFactorTask_1: String
        get() = currentBundle.getString("CollectFactorTask_1")

    val CubeException_1: String
        get() = currentBundle.getString("CubeException_1")

    val CubeMetadataCommandException_1: String
        get() = currentBundle.getString("CubeMetadataCommandException_1")

    val CubeMetadataCommandException_2: String
        get() = currentBundle.getString("CubeMetadataCommandException_2")

    /**
     * These keys run from _1 to _8 in sequence. A ninth text needs both an entry in each locale's
     * resource file and a new getter here, because nothing in this object enumerates keys.
     */
    val CubeRecoveryException_1: String
        get() = currentBundle.getString("CubeRecoveryException_1")

    val CubeRecoveryException_2: String
        get() = currentBundle.getString("CubeRecoveryException_2")

    val CubeRecoveryException_3: String
        get() = currentBundle.getString("CubeRecoveryException_3")

    val CubeRecoveryException_4: String
        get() = currentBundle.getString("CubeRecoveryException_4")

    val CubeRecoveryException_5: String
        get() = currentBundle.getString("CubeRecoveryException_5")

    val CubeRecoveryException_6: String
        get() = currentBundle.getString("CubeRecoveryException_6")

    val CubeRecoveryException_7: String
        get() = currentBundle.getString("CubeRecoveryException_7")

    val CubeRecoveryException_8: String
        get() = currentBundle.getString("CubeRecoveryException_8")

    val CubeStorageBasicException_1: String
        get() = currentBundle.getString("CubeStorageBasicException_1")

    val CubeStorageBasicException_2: String
        get() = currentBundle.getString("CubeStorageBasicException_2")

    val CubeWorkspaceRebuilderException_1: String
        get() = currentBundle.getString("CubeWorkspaceRebuilderException_1")

    /**
     * The lookup runs on the calling thread. The first read for a locale not yet cached pays for
     * loading the bundle inside getOrPut; later reads for that locale do not.
     */
    val DimensionBuilderCollectionException_1: String
        get() = currentBundle.getString("DimensionBuilderCollectionException_1")

    val DimensionFilterItemException_1: String
        get() = currentBundle.getString("DimensionFilterItemException_1")

    val DimensionFilterItemException_2: String
        get() = currentBundle.getString("DimensionFilterItemException_2")

    val DimensionFilterItemException_3: String
        get() = currentBundle.getString("DimensionFilterItemException_3")

    val DimensionMetadataCommandException_1: String
        get() = currentBundle.getString("DimensionMetadataCommandException_1")

    val DimensionMetadataCommandException_2: String
        get() = currentBundle.getString("DimensionMetadataCommandException_2")

    val DimensionMetadataCommandException_3: String
        get() = currentBundle.getString("DimensionMetadataCommandException_3")

    val DimensionMetadataCommandException_4: String
        get() = currentBundle.getString("DimensionMetadataCommandException_4")

    val DistinctQueryReaderException_1: String
        get() = currentBundle.getString("DistinctQueryReaderException_1")

    val DynamicSizeRangeCollectionTException_1: String
        get() = currentBundle.getString("DynamicSizeRangeCollectionTException_1")

    val ExpressionMetadataContainerException_1: String
        get() = currentBundle.getString("ExpressionMetadataContainerException_1")

    val ExpressionMetadataContainerException_2: String
        get() = currentBundle.getString("ExpressionMetadataContainerException_2")

    val ExpressionParserException_1: String
        get() = currentBundle.getString("ExpressionParserException_1")

    val ExpressionParserException_2: String
        get() = currentBundle.getString("ExpressionParserException_2")

    val ExpressionParserException_3: String
        get() = currentBundle.getString("ExpressionParserException_3")

    val ExpressionParserException_4: String
        get() = currentBundle.getString("ExpressionParserException_4")

    val ExpressionParserException_5: String
        get() = currentBundle.getString("ExpressionParserException_5")

    val ExpressionParserException_6: String
        get() = currentBundle.getString("ExpressionParserException_6")

    val FelObjectBindingException_1: String
        get() = currentBundle.getString("FelObjectBindingException_1")

    val FileFormatCheckerException_1: String
        get() = currentBundle.getString("FileFormatCheckerException_1")

    val FileToolsException_1: String
        get() = currentBundle.getString("FileToolsException_1")

    val FileToolsException_2: String
        get() = currentBundle.getString("FileToolsException_2")

    val FileToolsException_3: String
        get() = currentBundle.getString("FileToolsException_3")

    val FixedNumberMapSelectorException_1: String
        get() = currentBundle.getString("FixedNumberMapSelectorException_1")

    val FuntionManagerException_1: String
        get() = currentBundle.getString("FuntionManagerException_1")

    val FuntionManagerException_2: String
        get() = currentBundle.getString("FuntionManagerException_2")

    val InputRowListException_1: String
        get() = currentBundle.getString("InputRowListException_1")

    val InputRowListException_2: String
        get() = currentBundle.getString("InputRowListException_2")

    val IntArrayKeyException_1: String
        get() = currentBundle.getString("IntArrayKeyException_1")

    val LocalRedoException_1: String
        get() = currentBundle.getString("LocalRedoException_1")

    val MappedFileException_1: String
        get() = currentBundle.getString("MappedFileException_1")

    val MeasureMetadataCommandException_1: String
        get() = currentBundle.getString("MeasureMetadataCommandException_1")

    val MeasureMetadataCommandException_2: String
        get() = currentBundle.getString("MeasureMetadataCommandException_2")

    val MeasureMetadataCommandException_3: String
        get() = currentBundle.getString("MeasureMetadataCommandException_3")

    val MeasureMetadataCommandException_4: String
        get() = currentBundle.getString("MeasureMetadataCommandException_4")

    val MeasureValuesListException_1: String
        get() = currentBundle.getString("MeasureValuesListException_1")

    val MemberCollectionException_1: String
        get() = currentBundle.getString("MemberCollectionException_1")

    val MemberCollectionException_2: String
        get() = currentBundle.getString("MemberCollectionException_2")

    val MemberMetadataCommandException_1: String
        get() = currentBundle.getString("MemberMetadataCommandException_1")

    val MemberMetadataCommandException_2: String
        get() = currentBundle.getString("MemberMetadataCommandException_2")

    val MemberMetadataCommandException_3: String
        get() = currentBundle.getString("MemberMetadataCommandException_3")

    val MemberMetadataCommandException_4: String
        get() = currentBundle.getString("MemberMetadataCommandException_4")

    val MemberMetadataCommandException_5: String
        get() = currentBundle.getString("MemberMetadataCommandException_5")

    val MemberMetadataCommandException_6: String
        get() = currentBundle.getString("MemberMetadataCommandException_6")

    val MemberMetadataCommandException_7: String
        get() = currentBundle.getString("MemberMetadataCommandException_7")

    val MemberMetadataCommandException_8: String
        get() = currentBundle.getString("MemberMetadataCommandException_8")

    val MemberMetadataCommandException_9: String
        get() = currentBundle.getString("MemberMetadataCommandException_9")

    val MemberMetadataCommandException_10: String
        get() = currentBundle.getString("MemberMetadataCommandException_10")

    val MemberMetadataCommandException_11: String
        get() = currentBundle.getString("MemberMetadataCommandException_11")

    val MembersKeyException_1: String
        get() = currentBundle.getString("MembersKeyException_1")

    val MembersKeyException_2: String
        get() = currentBundle.getString("MembersKeyException_2")

    val MemberStorageTypesException_1: String
        get() = currentBundle.getString("MemberStorageTypesException_1")

    val MetadataBuilderCollectionException_1: String
        get() = currentBundle.getString("MetadataBuilderCollectionException_1")

    val MetadataBuilderCollectionException_2: String
        get() = currentBundle.getString("MetadataBuilderCollectionException_2")

    val MetadataCollectionException_1: String
        get() = currentBundle.getString("MetadataCollectionException_1")

    val MetadataCollectionException_2: String
        get() = currentBundle.getString("MetadataCollectionException_2")

    val MetadataCollectionException_3: String
        get() = currentBundle.getString("MetadataCollectionException_3")

    val MetadataCollectionException_4: String
        get() = currentBundle.getString("MetadataCollectionException_4")

    val MinBitmapIndexException_1: String
        get() = currentBundle.getString("MinBitmapIndexException_1")

    val MinDimensionKeysListException_1: String
        get() = currentBundle.getString("MinDimensionKeysListException_1")

    val MinDimensionKeysListException_2: String
        get() = currentBundle.getString("MinDimensionKeysListException_2")

    val MinDimensionKeysListException_3: String
        get() = currentBundle.getString("MinDimensionKeysListException_3")

    val MultiDimensionAggComputingUnitException_1: String
        get() = currentBundle.getString("MultiDimensionAggComputingUnitException_1")

    val MultiDimensionAggComputingUnitException_2: String
        get() = currentBundle.getString("MultiDimensionAggComputingUnitException_2")

    val MultiDimensionAggComputingUnitException_3: String
        get() = currentBundle.getString("MultiDimensionAggComputingUnitException_3")

    val MultiDimensionAggComputingUnitException_4: String
        get() = currentBundle.getString("MultiDimensionAggComputingUnitException_4")

    val MultiDimensionAggComputingUnitException_5: String
        get() = currentBundle.getString("MultiDimensionAggComputingUnitException_5")

    val MultiDimensionAggUnitException_1: String
        get() = currentBundle.getString("MultiDimensionAggUnitException_1")

    val MultiDimensionAggUnitException_2: String
        get() = currentBundle.getString("MultiDimensionAggUnitException_2")

    val MultiDimensionAggUnitException_3: String
        get() = currentBundle.getString("MultiDimensionAggUnitException_3")

    val MutableBitSetException_1: String
        get() = currentBundle.getString("MutableBitSetException_1")

    val MutableListWithNullException_1: String
        get() = currentBundle.getString("MutableListWithNullException_1")

    val MutableHeapByteException_1: String
        get() = currentBundle.getString("MutableHeapByteException_1")

    val MutableCanSetListCombinationException_1: String
        get() = currentBundle.getString("MutableCanSetListCombinationException_1")

    val NumberToElementMapException_1: String
        get() = currentBundle.getString("NumberToElementMapException_1")

    val OlapLockManagerException_1: String
        get() = currentBundle.getString("OlapLockManagerException_1")

    val OlapWorkspaceException_1: String
        get() = currentBundle.getString("OlapWorkspaceException_1")

    val OlapWorkspaceException_2: String
        get() = currentBundle.getString("OlapWorkspaceException_2")

    val OlapWorkspaceException_3: String
        get() = currentBundle.getString("OlapWorkspaceException_3")

    val OlapWorkspaceException_4: String
        get() = currentBundle.getString("OlapWorkspaceException_4")

    val OlapWorkspaceException_5: String
        get() = currentBundle.getString("OlapWorkspaceException_5")

    val OlapWorkspaceException_6: String
        get() = currentBundle.getString("OlapWorkspaceException_6")

    val OlapWorkspaceException_7: String
        get() = currentBundle.getString("OlapWorkspaceException_7")

    val OlapWorkspaceException_8: String
        get() = currentBundle.getString("OlapWorkspaceException_8")

    val OlapWorkspaceException_9: String
        get() = currentBundle.getString("OlapWorkspaceException_9")

    val OverrideDataException_1: String
        get() = currentBundle.getString("OverrideDataException_1")

    val OverrideDataException_2: String
        get() = currentBundle.getString("OverrideDataException_2")

    val OverrideSingleDataException_1: String
        get() = currentBundle.getString("OverrideSingleDataException_1")

    val OverrideDataCollectionException_1: String
        get() = currentBundle.getString("OverrideDataCollectionException_1")

    val PartitionMetadataCommand_1: String
        get() = currentBundle.getString("PartitionMetadataCommand_1")

    val PartitionMetadataCommand_2: String
        get() = currentBundle.getString("PartitionMetadataCommand_2")

    val PathsException_1: String
        get() = currentBundle.getString("PathsException_1")

    val Position2NumberMapException_1: String
        get() = currentBundle.getString("Position2NumberMapException_1")

    val PropertyBagException_1: String
        get() = currentBundle.getString("PropertyBagException_1")

    val QueryJsonWriterException_1: String
        get() = currentBundle.getString("QueryJsonWriterException_1")

    val QueryTaskBuilderException_1: String
        get() = currentBundle.getString("QueryTaskBuilderException_1")

    val QueryTaskBuilderException_2: String
        get() = currentBundle.getString("QueryTaskBuilderException_2")

    val ReadedRedoPageException_1: String
        get() = currentBundle.getString("ReadedRedoPageException_1")

    val RecoveryMixTransactionLogException_1: String
        get() = currentBundle.getString("RecoveryMixTransactionLogException_1")

    val RecoveryMixTransactionLogException_2: String
        get() = currentBundle.getString("RecoveryMixTransactionLogException_2")

    val RecoveryMixTransactionLogException_3: String
        get() = currentBundle.getString("RecoveryMixTransactionLogException_3")

    val RecoveryMixTransactionLogException_4: String
        get() = currentBundle.getString("RecoveryMixTransactionLogException_4")

    val RedoFileException_1: String
        get() = currentBundle.getString("RedoFileException_1")

    val RedoFileException_2: String
        get() = currentBundle.getString("RedoFileException_2")

    val RedoReceiverException_1: String
        get() = currentBundle.getString("RedoReceiverException_1")

    val RedoReceiverException_2: String
        get() = currentBundle.getString("RedoReceiverException_2")

    val RedoReceiverException_3: String
        get() = currentBundle.getString("RedoReceiverException_3")

    val RedoSenderException_1: String
        get() = currentBundle.getString("RedoSenderException_1")

    val RedoSenderException_2: String
        get() = currentBundle.getString("RedoSenderException_2")

    val RedoSenderException_3: String
        get() = currentBundle.getString("RedoSenderException_3")

    val RedoSenderException_4: String
        get() = currentBundle.getString("RedoSenderException_4")

    val RedoSenderException_5: String
        get() = currentBundle.getString("RedoSenderException_5")

    val RedoSenderException_6: String
        get() = currentBundle.getString("RedoSenderException_6")

    val RedoTypeException_1: String
        get() = currentBundle.getString("RedoTypeException_1")

    val ReplicationManagerException_1: String
        get() = currentBundle.getString("ReplicationManagerException_1")

    val ReplicationManagerException_2: String
        get() = currentBundle.getString("ReplicationManagerException_2")

    val ReplicationManagerException_3: String
        get() = currentBundle.getString("ReplicationManagerException_3")

    val ReplicationManagerException_4: String
        get() = currentBundle.getString("ReplicationManagerException_4")

    val ReplicationMasterException_1: String
        get() = currentBundle.getString("ReplicationMasterException_1")

    val ReplicationMasterException_2: String
        get() = currentBundle.getString("ReplicationMasterException_2")

    val ReplicationSlaveException_1: String
        get() = currentBundle.getString("ReplicationSlaveException_1")

    /**
     * This group has getters only for _2 and _3. The key literal alone decides what is read, so
     * the numbering carries no meaning in the code.
     */
    val ReplayCoordinatorException_2: String
        get() = currentBundle.getString("ReplayCoordinatorException_2")

    val ReplayCoordinatorException_3: String
        get() = currentBundle.getString("ReplayCoordinatorException_3")

    val RoaringLongBitSetException_1: String
        get() = currentBundle.getString("RoaringLongBitSetException_1")

    val RunLengthMutableListIntException_1: String
        get() = currentBundle.getString("RunLengthMutableListIntException_1")

    val SaveCommandExecutorException_1: String
        get() = currentBundle.getString("SaveCommandExecutorException_1")

    val SaveCommandExecutorException_2: String
        get() = currentBundle.getString("SaveCommandExecutorException_2")

    val SaveCommandExecutorException_3: String
        get() = currentBundle.getString("SaveCommandExecutorException_3")

    val SaveCommandExecutorException_4: String
        get() = currentBundle.getString("SaveCommandExecutorException_4")

    val SaveCommandExecutorException_5: String
        get() = currentBundle.getString("SaveCommandExecutorException_5")

    val SaveCommandExecutorException_6: String
        get() = currentBundle.getString("SaveCommandExecutorException_6")

    val SaveCommandExecutorException_7: String
        get() = currentBundle.getString("SaveCommandExecutorException_7")

    val SaveCommandInfoException_1: String
        get() = currentBundle.getString("SaveCommandInfoException_1")

    val SeqLogSettingException_1: String
        get() = currentBundle.getString("SeqLogSettingException_1")

    val SeqLogSettingException_2: String
        get() = currentBundle.getString("SeqLogSettingException_2")

    val SeqLogSettingException_3: String
        get() = currentBundle.getString("SeqLogSettingException_3")

    /**
     * These keys and ScriptBuiltinException_1 below differ in spelling. Each getter reads exactly
     * its own literal, so the entries are unrelated.
     */
    val ScriptBuiltException_2: String
        get() = currentBundle.getString("ScriptBuiltException_2")

    val ScriptBuiltException_3: String
        get() = currentBundle.getString("ScriptBuiltException_3")

    val ScriptBuiltinException_1: String
        get() = currentBundle.getString("ScriptBuiltinException_1")

    val SignalTypeException_1: String
        get() = currentBundle.getString("SignalTypeException_1")

    val StatusAccessStrategyException_1: String
        get() = currentBundle.getString("StatusAccessStrategyException_1")

    val StringValidatorException_1: String
        get() = currentBundle.getString("StringValidatorException_1")

    val StringValidatorException_2: String
        get() = currentBundle.getString("StringValidatorException_2")

    val StringValidatorException_3: String
        get() = currentBundle.getString("StringValidatorException_3")

    val StringValidatorException_4: String
        get() = currentBundle.getString("StringValidatorException_4")

    val StringValidatorException_5: String
        get() = currentBundle.getString("StringValidatorException_5")

    val StringValidatorException_6: String
        get() = currentBundle.getString("StringValidatorException_6")

    val StringValidatorException_7: String
        get() = currentBundle.getString("StringValidatorException_7")

    val TransactionManagerException_1: String
        get() = currentBundle.getString("TransactionManagerException_1")

    val TransactionManagerException_2: String
        get() = currentBundle.getString("TransactionManagerException_2")

    val TranStatusException_1: String
        get() = currentBundle.getString("TranStatusException_1")

    val UnitDependencyMapperContainerException_1: String
        get() = currentBundle.getString("UnitDependencyMapperContainerException_1")

    val UnitDependencyMapperContainerException_2: String
        get() = currentBundle.getString("UnitDependencyMapperContainerException_2")

    val UnitDependencyMapperContainerException_3: String
        get() = currentBundle.getString("UnitDependencyMapperContainerException_3")

    val UnitDependencyMapperContainerException_4: String
        get() = currentBundle.getString("UnitDependencyMapperContainerException_4")

    val UnitDependencyMapperContainerException_5: String
        get() = currentBundle.getString("UnitDependencyMapperContainerException_5")

    /**
     * Keys without a numeric suffix are looked up the same way; the suffix is only part of the key
     * string.
     */
    val UnsupportedCommandInfoException: String
        get() = currentBundle.getString("UnsupportedCommandInfoException")

    val UnsupportedDataTypeException: String
        get() = currentBundle.getString("UnsupportedDataTypeException")

    val ValuePairException_1: String
        get() = currentBundle.getString("ValuePairException_1")

    val VersionException_1: String
        get() = currentBundle.getString("VersionException_1")

    val ZipIntSerializerException_1: String
        get() = currentBundle.getString("ZipIntSerializerException_1")

    val CubeWorkspaceNullException: String
        get() = currentBundle.getString("CubeWorkspaceNullException")

    val FactorFunctionExecutorException_2: String
        get() = currentBundle.getString("FactorFunctionExecutorException_2")

    /**
     * Task names go through the same per-read lookup as the error texts. Nothing in this object
     * restricts a property to use in exceptions.
     */
    val CubeBenchmarkTaskName: String
        get() = currentBundle.getString("CubeBenchmarkTaskName")

    val QueryBenchmarkTaskName: String
        get() = currentBundle.getString("QueryBenchmarkTaskName")

    val ComputingBenchmarkTaskName: String
        get() = currentBundle.getString("ComputingBenchmarkTaskName")

    val MultiCPUBenchmarkTaskName: String
        get() = currentBundle.getString("MultiCPUBenchmarkTaskName")

    val MultiMemoryBenchmarkTaskNmae: String
        get() = currentBundle.getString("MultiMemoryBenchmarkTaskNmae")

    val MultiIOBenchmarkTaskName: String
        get() = currentBundle.getString("MultiIOBenchmarkTaskName")

    val NotEnoughDiskSpace: String
        get() = currentBundle.getString("NotEnoughDiskSpace")

    val XObjectException_1: String
        get() = currentBundle.getString("XObjectException_1")

    val XObjectException_2: String
        get() = currentBundle.getString("XObjectException_2")

    val XObjectException_3: String
        get() = currentBundle.getString("XObjectException_3")

    val XObjectSessionException_1: String
        get() = currentBundle.getString("XObjectSessionException_1")

    val XObjectStorageException_1: String
        get() = currentBundle.getString("XObjectStorageException_1")

    /**
     * Last getter before the eagerly read block. Every property above this point is looked up
     * afresh on each access.
     */
    val WritedRedoFileException_1: String
        get() = currentBundle.getString("WritedRedoFileException_1")

    //-------------------------------------------------------------
    // 以下文本只在类加载时读取一次
    //-------------------------------------------------------------

    val AggShieldRuleFunctionExecutorDescription = currentBundle.getString("AggShieldRuleFunctionExecutorDescription")

    /**
     * Eager values like this are assigned during object initialization, in declaration order. They
     * use the bundle for whatever locale OlapSession.currentLocale returns on the thread that
     * first touches Res, and later locale changes never alter them.
     */
    val CubeCountFunctionExecutorDescription = currentBundle.getString("CubeCountFunctionExecutorDescription")

    val CubeStructureFunctionExecutorDescription = currentBundle.getString("CubeStructureFunctionExecutorDescription")

    val CubeZipInfoFunctionExecutorDescription = currentBundle.getString("CubeZipInfoFunctionExecutorDescription")

    /**
     * If any eager key is missing, getString throws during initialization of the object. On the
     * JVM this surfaces as ExceptionInInitializerError, and later uses of Res fail with
     * NoClassDefFoundError.
     */
    val CubeZipInfoFunctionExecutorResult_1 = currentBundle.getString("CubeZipInfoFunctionExecutorResult_1")

    val CubeZipInfoFunctionExecutorResult_2 = currentBundle.getString("CubeZipInfoFunctionExecutorResult_2")

    val CubeZipInfoFunctionExecutorResult_3 = currentBundle.getString("CubeZipInfoFunctionExecutorResult_3")

    val CubeZipInfoFunctionExecutorResult_4 = currentBundle.getString("CubeZipInfoFunctionExecutorResult_4")

    /**
     * With no declared type, these properties take the type returned by getString. Reading them
     * afterward never consults the bundle again.
     */
    val DBStructureFunctionExecutorDescription = currentBundle.getString("DBStructureFunctionExecutorDescription")

    val HealthReportFunctionExecutorDescription = currentBundle.getString("HealthReportFunctionExecutorDescription")

    val MetadataNamesFunctionExecutorDescription = currentBundle.getString("MetadataNamesFunctionExecutorDescription")

    /**
     * Parameter texts here are frozen like the descriptions around them, so every session sees the
     * wording of the initialization locale.
     */
    val MetadataNamesFunctionExecutorParam_1 = currentBundle.getString("MetadataNamesFunctionExecutorParam_1")

    val MetadataNamesFunctionExecutorParam_2 = currentBundle.getString("MetadataNamesFunctionExecutorParam_2")

    val PartitionFunctionExecutorDescription = currentBundle.getString("PartitionFunctionExecutorDescription")

    val PropertyFunctionExecutorDescription = currentBundle.getString("PropertyFunctionExecutorDescription")

    val PropertyFunctionExecutorParam_1 = currentBundle.getString("PropertyFunctionExecutorParam_1")

    val FactorFunctionExecutorDescription = currentBundle.getString("FactorFunctionExecutorDescription")

    val FactorFunctionExecutorParam_1 = currentBundle.getString("FactorFunctionExecutorParam_1")

    val DynamicInfoFunctionExecutorDescription = currentBundle.getString("DynamicInfoFunctionExecutorDescription")

    /**
     * This exception text is frozen as well. An error raised later for a session in another
     * language still carries the wording chosen at initialization, unlike the per-access getters
     * above.
     */
    val MetadataXFileDatabaseException_1 = currentBundle.getString("MetadataXFileDatabaseException_1")

    val ThreadTracesFunctionExecutor_Description = currentBundle.getString("ThreadTracesFunctionExecutor_Description")

    val ValidDataRuleMetadataCommandException_1 = currentBundle.getString("ValidDataRuleMetadataCommandException_1")

    val DefaultValidDataRuleMetadataItemException_1 = currentBundle.getString("DefaultValidDataRuleMetadataItemException_1")

    val DefaultValidDataRuleMetadataItemException_2 = currentBundle.getString("DefaultValidDataRuleMetadataItemException_2")

    val DefaultValidDataRuleMetadataItemException_3 = currentBundle.getString("DefaultValidDataRuleMetadataItemException_3")

    val DefaultValidDataRuleMetadataItemException_4 = currentBundle.getString("DefaultValidDataRuleMetadataItemException_4")

    val DefaultValidDataRuleMetadataItemException_5 = currentBundle.getString("DefaultValidDataRuleMetadataItemException_5")

    /**
     * Any of these frozen texts can be passed to the exception factories. The factories localize
     * number formatting with the current bundle's locale, while the words themselves stay in the
     * initialization language.
     */
    val DefaultValidDataRuleBuilderException_1 = currentBundle.getString("DefaultValidDataRuleBuilderException_1")

    val DefaultValidDataRuleBuilderException_2 = currentBundle.getString("DefaultValidDataRuleBuilderException_2")

    val DefaultValidDataRuleBuilderException_3 = currentBundle.getString("DefaultValidDataRuleBuilderException_3")

    /**
     * Last eagerly read property; every declaration after it is a getter again.
     */
    val DefaultValidDataRuleFunctionExecutorDescription = currentBundle.getString("DefaultValidDataRuleFunctionExecutorDescription")

    /**
     * Despite sitting below the read-once banner, this and the following properties are getters,
     * so they are re-read on every access and follow the current session locale.
     */
    val SaveCommandExecutorException_8: String
        get() = currentBundle.getString("SaveCommandExecutorException_8")

    val SaveCommandExecutorException_9: String
        get() = currentBundle.getString("SaveCommandExecutorException_9")

    val MemberBuilderCollectionException_1: String
        get() = currentBundle.getString("MemberBuilderCollectionException_1")

    val CubeDataLockException_1: String
        get() = currentBundle.getString("CubeDataLockException_1")

    /**
     * These description and parameter texts are read per access, unlike the description and
     * parameter texts in the eager block above, which are fixed once.
     */
    val MemberInfoExecutorDescription: String
        get() = currentBundle.getString("MemberInfoExecutorDescription")

    val MemberInfoExecutorParam_1: String
        get() = currentBundle.getString("MemberInfoExecutorParam_1")

    val MemberInfoExecutorParam_2: String
        get() = currentBundle.getString("MemberInfoExecutorParam_2")

    val MetadataSandboxCommandExecutorException_1: String
        get() = currentBundle.getString("MetadataSandboxCommandExecutorException_1")

    val SandboxUtilsException_1: String
        get() = currentBundle.getString("SandboxUtilsException_1")

    val ImmutableRunLengthListInt_1: String
        get() = currentBundle.getString("ImmutableRunLengthListInt_1")

    val TimeCubeBackupCommandExecutorException_1: String
        get() = currentBundle.getString("TimeCubeBackupCommandExecutorException_1")

    val TimeCubeBackupException_1: String
        get() = currentBundle.getString("TimeCubeBackupException_1")

    val TimeCubeBackupException_2: String
        get() = currentBundle.getString("TimeCubeBackupException_2")

    val ReplayCubeException_1: String
        get() = currentBundle.getString("ReplayCubeException_1")

    val OlapMetadataLockException_1: String
        get() = currentBundle.getString("OlapMetadataLockException_1")

    /**
     * Like every getter in this file, reading this property throws MissingResourceException if the
     * key is absent from the resolved bundle and its parents.
     */
    val RecoveryFilesParserException_1: String
        get() = currentBundle.getString("RecoveryFilesParserException_1")

    val RecoveryFilesParserException_2: String
        get() = currentBundle.getString("RecoveryFilesParserException_2")
}
