package kd.bos.olapServer2.collections

/**
 * 只读字典，键映射与值列表直接以接口传入
 */
class ImmutableDictionary2<K, E>(indexMap: IImmutableIndexMap<K>, valueList: IImmutableList<E>) :
    ImmutableDictionary<IImmutableIndexMap<K>, IImmutableList<E>, K, E>(indexMap, valueList)
