package kd.bos.olapServer2.selects

import kd.bos.olapServer2.storages.RowIndexUtil

class PartitionRowIndexSelectFieldProxy
    /**
     * 创建 RowIndex 代理字段
     * @param partitionPosition 分区编号
     * @param realField 被代理的字段
     */(var partitionPosition: Int, realField: IRowIndexSelectField) : SelectFieldProxy<IRowIndexSelectField>(realField), IRowIndexSelectField {


    // Merges this proxy's partition position with the partition-local row index through
    // RowIndexUtil.
    override val current: Long
        get() = RowIndexUtil.getRowIndex(partitionPosition,realField.current)

}
