/*
 * Keeps a process-wide table of XField objects keyed by id. Before tryGet looks up an id, it makes
 * sure a one-time start-up has run; that start-up reads one field from each listed builder class,
 * which makes the JVM initialize those classes. Fields enter the table only through register, and
 * the typed helpers fix the type, nullability and default value for common kinds.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import java.util.UUID

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.builds.AggFactorMetadataItemBuilder
import kd.bos.olapServer2.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.metadata.builds.LambdaBuilder
import kd.bos.olapServer2.metadata.builds.MeasureBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.PartitionBuilder
import kd.bos.olapServer2.metadata.builds.PropertyValueBuilder
import kd.bos.olapServer2.metadata.builds.ValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.XDimensionFilterBuilder
import kd.bos.olapServer2.metadata.builds.XValidSetBuilder
import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage

object XSystemFieldContainer {
    /**
     * Written only under the object's lock in register, and a repeated id is rejected rather than
     * overwritten.
     */
    private val _idObjects = HashMap<Int, XField>()

    fun tryGet(id: Int): XField? {
        // Once initState is 2 the lock is skipped, and the volatile read makes the finished
        // start-up visible to every thread.
        if (initState != 2) {
            initSystem()
        }
        // Null for an id that nobody registered.
        return _idObjects[id]
    }

    ///系统初始化
    // 0: not initialized, 1: initializing, 2: done
    @Volatile
    private var initState: Int = 0

    private fun initSystem() {
        synchronized(this) {
            // The monitor is reentrant, so if a class initialized below calls back into tryGet on
            // the same thread, this sees state 1 and throws IllegalArgumentException instead of
            // recursing. Other threads simply wait at the lock.
            require(initState != 1)
            // Checked again under the lock because another thread may have finished start-up while
            // this one waited.
            if (initState != 2) {
                initState = 1
                // Each bare property read forces its owning class to initialize, and the values
                // read are discarded.
                CubeBuilder.NAME_FIELD
                DimensionBuilder.NAME_FIELD
                MeasureBuilder.NAME_FIELD
                MemberBuilder.NAME_FIELD
                LambdaBuilder.TYPE_FIELD
                PartitionBuilder.TYPE_FIELD
                DimensionPartitionBuilder.DIMENSIONS_FIELD
                AggShieldRuleBuilder.NAME_FIELD
                AggShieldRuleBlackListBuilder.ITEMS_FIELD
                AggLambdaBuilder.FACTORS_FIELD
                AggFactorMetadataItemBuilder.NAME_FIELD
                PropertyValueBuilder.NAME_FIELD
                AggShieldRuleDataPartitionBuilder.PAST_PERIODS_FIELD
                XFileStorage.XMeta_XRootObjects_Field
                //添加校验有效规则数据结构
                ValidDataRuleBuilder.NAME_FIELD
                //添加校验有效规则维度数据结构
                XDimensionFilterBuilder.DIMENSION_FIELD
                //添加校验有效规则VALIDSETS数据结构 FILTERITEMS
                DefaultValidDataRuleBuilder.VALIDSETS_FIELD
                XValidSetBuilder.FILTERITEMS_FIELD

                // Set only after every read above has succeeded, so from then on tryGet takes the
                // fast path.
                initState = 2
            }
        }
    }

    @Synchronized
    fun register(field: XField): XField {
        val id = field.id
        // A negative id fails here with IllegalArgumentException; registering id 5 twice throws
        // NotSupportedException with the message "replace id 5".
        require(id >= 0)
        if (_idObjects.containsKey(id)) {
            throw NotSupportedException("replace id $id")
        }
        _idObjects[id] = field
        return field
    }

    /**
     * This helper and those below build the XField and delegate to register, so the same id checks
     * apply.
     */
    fun register(name: String, id: Int, type: XFieldType, allowNull: Boolean, defaultValue: Any?): XField {
        return register(XField(name, id, type, allowNull, defaultValue))
    }

    fun registerIntField(name: String, id: Int): XField {
        return register(XField(name, id, XFieldType.Int32, false, 0))
    }

    fun registerStringField(name: String, id: Int): XField {
        return register(XField(name, id, XFieldType.String, true, null))
    }

    fun registerUUIDField(name: String, id: Int, defaultValue: UUID): XField {
        return register(XField(name, id, XFieldType.UUID, false, defaultValue))
    }

    /**
     * Only this helper lets the caller override the default; among the other non-null helpers,
     * Int32 defaults to 0 and Boolean to false.
     */
    fun registerNotNullStringField(name: String, id: Int, defaultValue: String = ""): XField {
        return register(XField(name, id, XFieldType.String, false, defaultValue))
    }

    fun registerBooleanField(name: String, id: Int): XField {
        return register(XField(name, id, XFieldType.Boolean, false, false))
    }

    fun registerXObjectField(name: String, id: Int): XField {
        return register(XField(name, id, XFieldType.XObject, true, null))
    }

    fun registerXObjectListField(name: String, id: Int): XField {
        return register(XField(name, id, XFieldType.List, false, null))
    }
}
