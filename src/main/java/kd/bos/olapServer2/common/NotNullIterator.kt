/*
 * Walks a nullable array and skips null slots. next sets current to the next non-null item, or
 * returns false at the end. current is valid only after next has returned true. foreachNotNull
 * applies the same filtering inline.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.collections.IReferenceIterator

class NotNullIterator<T>:IReferenceIterator<T>{
  companion object {
    inline fun <T> Array<T?>.foreachNotNull(action: (T) -> Unit) {
      for (item in this) {
          if (item != null) {
              action(item)
          }
      }
    }
  }

  private val _items: Array<T?>
  private var _index: Int = -1

  public val size: Int
    get() = _items.size

  public val index: Int
    get() = _index

  private var _current: T? = null

  override val current: T
    get() = _current!!

    constructor(_items: Array<T?>) {
        this._items = _items
    }

    override fun next(): Boolean {
        // _index starts at -1, so the first pre-increment reads slot 0. For [null, a], the first
        // call returns true with index 1.
        while (++_index < _items.size) {
            _current = _items[_index]

            if (_current != null) {
                return true
            }
        }

        _current = null
        return false
    }
}
