/*
 * Adds mutation to ImmutableDictionary: the index map gives each key a position, and the value
 * list holds that key's value at the same position, so both must grow in step.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable

open class MutableDictionary<TMap:IMutableIndexMap<K>,TList:IMutableCanSetList<E>,K,E>(indexMap:TMap,valueList:TList):ImmutableDictionary<TMap,TList,K,E>(indexMap,valueList), IMutableDictionary<K, E>,Flushable {
    override fun addOrUpdate(key: K, value: E, strategy: IAddOrUpdateStrategy<E>?, dataObserver: IMutableDictionaryObserver<K, E>?): Long {
        val index=indexMap.getOrAdd(key,strategy)
        // A negative index from getOrAdd marks a new key whose slot is -index-1, so -6 means slot
        // 5, and the appended value must land there; Long.MIN_VALUE adds nothing and is returned
        // as it is.
        if(index<0){
            if(index!=(Long.MIN_VALUE)){
                //插入
                val addIndex=valueList.add(value)
                dataObserver?.onAdded(addIndex,key,value)
                require(addIndex==(-index-1))
            }
        }else{
            //更新
            @Suppress("UNCHECKED_CAST")
            val modifiedValue=if(strategy?.supportModifiedValue==true){strategy.modifiedValue(valueList[index],value)} else{value}
            valueList[index]=modifiedValue
            dataObserver?.onUpdated(index,key,modifiedValue)
        }
        return index
    }
    /**
     * Flushes only the parts that implement Flushable, the index map first.
     */
    override fun flush() {
        (indexMap as? Flushable)?.flush()
        (valueList as? Flushable)?.flush()
    }

}
