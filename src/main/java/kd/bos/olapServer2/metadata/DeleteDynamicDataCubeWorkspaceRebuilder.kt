/*
 * Rebuilds a cube workspace while dropping data chosen by delete flags read from the property bag.
 * Keys are dropped when they fail the aggregation shield stored filter or the valid-data filter,
 * and values are dropped by their kind: null, zero or empty string. The init block turns bag
 * entries into one flag per DataTypes ordinal. The ignoreKey and ignoreValue overrides then only
 * read those flags and two filters that are built lazily from newMetadata.
 */
package kd.bos.olapServer2.metadata

import java.math.BigDecimal

import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

import org.decimal4j.immutable.Decimal6f

/**
 *  计算成员: 就是动态计算成员中配置的规则会过滤掉的数据
 *  有效数据: 相关联的有效数据透视条件设置限定的数据
 * */
class DeleteDynamicDataCubeWorkspaceRebuilder(
    olapWorkspace: OlapWorkspace,
    source: CubeWorkspace,
    private val propertyBag: PropertyBag
) : CubeWorkspaceRebuilder(olapWorkspace, source) {
    /**
     * One flag per DataTypes ordinal; true means keys or values of that kind are dropped.
     */
    private val ignoreArray = BooleanArray(DataTypes.values().size)

    enum class DataTypes {
        Normal,
        EmptyValue,
        NullValue,
        ZeroValue,
        DynamicValue,
        InvalidData,
    }

    init {
        require(propertyBag.size > 0) { "repair rebuild error,please at least set one delete property." }
        // Each key must be a DataTypes name or valueOf throws; only the exact text "true" sets a
        // flag, so "false" or "TRUE" leaves it off.
        propertyBag.keys.forEach {
            if (propertyBag[it] == "true") {
                ignoreArray[DataTypes.valueOf(it).ordinal] = true
            }
        }
        // Normal can never be flagged, so ignoreValue never drops ordinary values.
        require(!ignoreArray[DataTypes.Normal.ordinal])
    }

    private var _storedFilter: StoredFilter? = null
    private val storedFilter: StoredFilter
        get() {
            // Built on first use and then kept, so later reads reuse the same filter.
            return _storedFilter ?: let {
                val builder = AggShieldRuleFilterBuilder(this.newMetadata)
                builder.storedFilter
            }.also { _storedFilter = it }
        }

    private var _validFilter: IDimensionKeysFilter? = null
    private val validFilter: IDimensionKeysFilter
        get() {
            return _validFilter ?: let {
                newMetadata.validDataRules.validFilter
            }.also { _validFilter = it }
        }

    override fun ignoreKey(key: IDimensionKeys): Boolean {
        // && binds tighter than ||, so with DynamicValue on, a key the stored filter rejects is
        // dropped whatever InvalidData says; the match call is skipped when the valid filter is
        // the always-true one.
        val ignore = ignoreArray[DataTypes.DynamicValue.ordinal] && !storedFilter.match(key)
                || ignoreArray[DataTypes.InvalidData.ordinal] && validFilter != AlwaysTrueDimensionKeysFilter && !validFilter.match(key)
        return ignore
    }

    override fun ignoreValue(value: Any?): Boolean {
        if (propertyBag.keys.isEmpty()) return false
        val type: DataTypes = when (value) {
            null -> DataTypes.NullValue
            is Int -> {
                if (value == 0) DataTypes.ZeroValue else DataTypes.Normal
            }
            is Long -> {
                if (value == 0L) DataTypes.ZeroValue else DataTypes.Normal
            }
            is Decimal6f -> {
                if (value == Decimal6f.ZERO) DataTypes.ZeroValue else DataTypes.Normal
            }
            is BigDecimal -> {
                // compareTo ignores scale, so 0.00 counts as zero here, where equals would not.
                if (value.compareTo(BigDecimal.ZERO) == 0) DataTypes.ZeroValue else DataTypes.Normal
            }
            else -> {
                if (value is String) {
                    if (value == "") DataTypes.EmptyValue else DataTypes.Normal
                } else {
                    DataTypes.Normal
                }
            }
        }
        return ignoreArray[type.ordinal]
    }
}
