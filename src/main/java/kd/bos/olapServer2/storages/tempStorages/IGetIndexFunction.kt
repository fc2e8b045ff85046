/*
 * Maps an item to an int index; ConcurrentMutableList uses it to choose the container for each
 * item.
 */
package kd.bos.olapServer2.storages.tempStorages

interface IGetIndexFunction<E>
{
    fun invoke(item: E): Int;
}
