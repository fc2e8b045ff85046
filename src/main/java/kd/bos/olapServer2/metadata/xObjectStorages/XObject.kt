/*
 * An XObject is a lazily loaded record: its field values live in a map keyed by XField, and a bit
 * set records whether it came from storage, is loading, is loaded, dirty, deleted or referenced.
 * Reads and writes first pull values from the session's storage by id, unless the object is
 * already loaded or loading. Edits to stored objects wrap values in ChangedValue, which remembers
 * whether the field had a stored value; the insert, update and remove walkers use that to choose
 * which fields to pass to their callback. Companion functions drive the rest: filling values
 * during loading, attaching object graphs to a session, marking references and loading whole
 * graphs.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.getBit
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.tools.Res

class XObject {
	val name: String?
	// bit set of the StateFlag_* flags
	private var _state: Int
	private var _session: XObjectSession?
	private var _id: Int
	/**
	 * Holds plain values for new or freshly loaded fields, XObjectList for list fields, or
	 * ChangedValue once a stored object is edited; a missing key reads back as null or the field
	 * default.
	 */
	private val _values: HashMap<XField, Any>

	constructor() : this(null, null, -1)

	constructor(session: XObjectSession?, name: String?, id: Int) {
		this.name = name
		// A non-negative id starts the state at 1 instead of 0 and requires a session, because
		// loadObject reads values through that session's storage by id.
		_state = if (id < 0) 0 else 1
		_session = session
		_id = id
		_values = HashMap()
		if (id >= 0) {
			require(session != null)
		}
	}

	val session: XObjectSession?
		get() = _session

	val id: Int
		get() = _id

	/**
	 * Depends only on the FromDatabase flag, not on the id; __walkAddToSession can mark an object
	 * new or stored.
	 */
	val isNew: Boolean
		get() = !getState(StateFlag_FromDatabase)

	val isDeleted: Boolean
		get() = getState(StateFlag_IsDeleted)

	val isLoaded: Boolean
		get() = getState(StateFlag_Loaded)

	val isLoading: Boolean
		get() = getState(StateFlag_Loading)

	val isDirty: Boolean
		get() = getState(StateFlag_isDirty)

	private fun getState(flag: Int): Boolean {
		return _state.getBit(flag)
	}

	private fun setState(flag: Int, value: Boolean) {
		_state = if (value) _state.setTrue(flag) else _state.setFalse(flag)
	}

	private val isFromDatabase: Boolean
		private get() = getState(StateFlag_FromDatabase)

	private fun setFromDatabase(value: Boolean) {
		setState(StateFlag_FromDatabase, value)
	}

	private fun setLoaded(value: Boolean) {
		setState(StateFlag_Loaded, value)
	}

	/**
	 * A negative id has nothing stored, so the object is only marked loaded; an object from the
	 * no-argument constructor (id -1) loads to an empty map on first access.
	 */
	private fun loadObject() {
		if (!isLoaded) {
			if (_id >= 0) {
				val session = _session?: throw NotSupportedException("id >= 0 but session is null")
				val values = session.storage.getFieldValues(_id)
				loadObject(values, session)
			}
			setLoaded(true)
		}
	}

	/**
	 * Stored values go into the map as plain values, not ChangedValue, so they count as unchanged;
	 * a field id repeated in values fails the require, and an empty IntArray stores no list.
	 */
	private fun loadObject(values: List<IntKeyValue<Any>>, session: XObjectSession) {
		val newValuesDict = _values
		for (item in values) {
			val (fieldId, value) = item
			val field = session.fields.getField(fieldId)
			val old: Any?
			when (field.type) {
				XFieldType.XObject -> {
					old = newValuesDict.put(field, session.getObject(XField.toInt(value)))
					require(old == null)
				}
				XFieldType.List -> {
					if (value !is IntArray) throw RuntimeException("not support data format. filed = " + field.name + ", value = " + value + " . ")
					if (value.size > 0) {
						val list = XObjectList(this, field)
						XObjectList.__addFromDatabase(list, session, value)
						old = newValuesDict.put(field, list)
						require(old == null)
					}
				}
				else -> {
					val v = field.convertFrom(value)
					old = newValuesDict.put(field, v)
					require(old == null)
				}
			}
		}
	}

	/**
	 * Throws NullPointerException wherever getValueWithNull yields null, such as an unset XObject
	 * field.
	 */
	open fun getValue(field: XField): Any {
		return getValueWithNull(field)!!
	}

	open fun getValueWithNull(field: XField): Any? {
		// Loading is skipped while the Loading flag is set, so code running inside loading() can
		// read partly filled values without loading again.
		if (!isLoaded && !isLoading) {
			loadObject()
		}
		val existValue = _values[field]
		// An edited value is returned as is, even null, without falling back to the field default.
		if (existValue is ChangedValue) return existValue.newValue
		return when (field.type) {
			XFieldType.XObject -> existValue
			// The empty list is created on first read and stored, so later reads and the walkers
			// see the same instance.
			XFieldType.List -> if (existValue == null) {
				val value = XObjectList(this, field)
				_values.put(field, value)
				value
			} else {
				existValue
			}
			else -> if (existValue == null)
				if (field.allowNull) null else field.defaultValue
			else {
				existValue
			}
		}
	}

	private fun setDirty(value: Boolean) {
		setState(StateFlag_isDirty, value)
	}

	open fun setValue(field: XField, value: Any?) {
		if (!isLoaded) {
			if (isLoading) {
				// During loading, checkValue and the dirty flag are bypassed and null or default
				// values are not stored, which keeps the require(!isDirty) in loading() true.
				if (value != null && value != field.defaultValue) {
					_values.put(field, value)
				}
				return
			} else {
				loadObject()
			}
		}
		field.checkValue(this, value)
		setDirty(true)
		// For a new object the map keeps plain values, and setting null or the default removes the
		// key so reads fall back to the default.
		if (isNew) {
			if (value != null && value != field.defaultValue) {
				_values.put(field, value)
			} else {
				_values.remove(field)
			}
		} else {
			val existValue = _values[field]
			if (existValue is ChangedValue) {
				// An edit on a field that had no stored value is dropped when reset to null or the
				// default, leaving nothing to insert; an edit on a stored field keeps its
				// ChangedValue, so the update still writes the new value, even null.
				if (!existValue.fromDatabase && (value == null || value == field.defaultValue)) {
					_values.remove(field)
				} else {
					existValue.newValue = value
				}
			} else if (existValue != null || (value != null && value != field.defaultValue)) {
				// Example: a stored field holding 5 set to 7 becomes ChangedValue(true, 7); an
				// unset field set to 3 becomes ChangedValue(false, 3); an unset field set to its
				// default leaves the map unchanged but the object still dirty.
				_values.put(field, ChangedValue(existValue != null, value))
			}
		}
	}

	private var isRef: Boolean
		get() = getState(StateFlag_isRef)
		private set(value) {
			setState(StateFlag_isRef, value)
		}

	/**
	 * fromDatabase records whether the field already had a map entry when it was first changed.
	 */
	private class ChangedValue(val fromDatabase: Boolean, var newValue: Any?)

	companion object {

		/**
		 * These are bit positions passed to getBit, setTrue and setFalse on _state.
		 */
		private const val StateFlag_FromDatabase = 0
		private const val StateFlag_IsDeleted = 1
		private const val StateFlag_Loading = 2
		private const val StateFlag_Loaded = 3
		private const val StateFlag_isDirty = 4
		private const val StateFlag_isRef = 5

		fun __markIsDeleted(xObject: XObject) {
			xObject.setState(StateFlag_IsDeleted, true)
		}

		fun __markDirty(xObject: XObject) {
			xObject.setDirty(true)
		}

		fun __resetId(xObject: XObject, newId: Int) {
			require(xObject.isNew)
			require(newId >= 0)
			xObject._id = newId
		}

		/**
		 * The id is set and loadAction runs with the Loading flag on, so setValue stores values
		 * directly; afterwards the object must not be dirty and is marked as stored and loaded.
		 */
		fun loading(xObject: XObject, newId: Int, loadAction: () -> Unit) {
			xObject._id = newId
			xObject.setState(StateFlag_Loading, true)
			loadAction.invoke()
			require(!xObject.isDirty)
			xObject.setFromDatabase(true)
			xObject.setLoaded(true)
			xObject.setState(StateFlag_Loading, false)
		}

		fun __markNotRef(xObject: XObject) {
			xObject.isRef = false
		}

		/**
		 * Walks the graph depth first, attaching unattached objects to the session; reaching an
		 * object that is already marked throws, so the marks must be cleared with __markNotRef
		 * between walks, and values of unloaded objects are not visited.
		 */
		fun __walkMarkRef(xObject: XObject, session: XObjectSession) {
			if (xObject.isRef) {
				throw Res.getNotSupportedException(Res.XObjectException_2,
					xObject.id,
					xObject.name)
			}
			if (xObject._session == null) {
				XObjectSession.__registerObject(session, xObject)
				xObject._session = session
			}
			xObject.isRef = true

			if (xObject.isLoaded) {
				xObject._values.forEach { _, value ->
					when (value) {
						is ChangedValue -> {
							when (value.newValue) {
								is XObject -> __walkMarkRef(value.newValue as XObject, session)
								is XObjectList -> (value.newValue as XObjectList).iteratorWithoutLoad().forEach { __walkMarkRef(it, session) }
							}
						}
						is XObject -> {
							__walkMarkRef(value, session)
						}
						is XObjectList -> {
							value.iteratorWithoutLoad().forEach { __walkMarkRef(it, session) }
						}
					}
				}
			}
		}

		/**
		 * An object already in this session ends the walk. With a generator, each newly attached
		 * object gets the next negative id (a generator at 0 hands out -1, then -2) and counts as
		 * new; without one, the FromDatabase flag follows the sign of the id and the dirty flag is
		 * cleared.
		 */
		fun __walkAddToSession(xObject: XObject, session: XObjectSession, objectIdGen: AtomicInteger?) {
			if (xObject.session != null) {
				if (xObject.session != session) {
					throw Res.getNotSupportedException(Res.XObjectException_2)
				}
				return
			}

			xObject._session = session
			if (objectIdGen != null) {
				val id = objectIdGen.decrementAndGet()
				xObject._id = id
				xObject.setFromDatabase(false)
			} else {
				xObject.setFromDatabase(xObject._id >= 0)
				xObject.setDirty(false)
			}
			xObject.setLoaded(true)

			XObjectSession.__registerObject(session, xObject)

			xObject._values.forEach { _, value ->
				when (value) {
					is ChangedValue -> {
						when (value.newValue) {
							is XObject -> __walkAddToSession(value.newValue as XObject, session, objectIdGen)
							is XObjectList -> (value.newValue as XObjectList).iteratorWithoutLoad().forEach { __walkAddToSession(it, session, objectIdGen) }
						}
					}
					is XObject -> {
						__walkAddToSession(value, session, objectIdGen)
					}
					is XObjectList -> {
						value.iteratorWithoutLoad().forEach { __walkAddToSession(it, session, objectIdGen) }
					}
				}
			}
		}

		fun __isRef(xObject: XObject): Boolean {
			return xObject.isRef
		}

		/**
		 * Passes list fields whose stored list is dirty, with item ids or null when emptied, and
		 * edits of fields that already had a stored value.
		 */
		fun __updateValues(xObject: XObject, action: (XField, Any?) -> Unit) {
			if (xObject.isLoaded && !xObject.isNew) {
				xObject._values.forEach { (field, value) ->
					if (field.type == XFieldType.List) {
						value as XObjectList
						if (value.fromDatabase && value.isDirty) {
							if (!value.isEmpty()) {
								action(field, XObjectList.__getItemIds(value))
							} else {
								action(field, null)
							}
						}
					} else if (value is ChangedValue) {
						if (value.fromDatabase) {
							action(field, value.newValue)
						}
					}
				}
			}
		}

		/**
		 * For a new object, every non-list entry is passed; for a stored one, only edits of fields
		 * without a stored value. A list is passed when it is dirty, not from storage and not
		 * empty.
		 */
		fun __insertValues(xObject: XObject, action: (XField, Any?) -> Unit) {
			if (xObject.isLoaded) {
				xObject._values.forEach { (field, value) ->
					if ((field.type == XFieldType.List)) {
						val list: XObjectList = value as XObjectList
						if (!list.fromDatabase && list.isDirty) {
							if (!list.isEmpty()) {
								action(field, XObjectList.__getItemIds(list))
							}
						}
					} else {
						if (xObject.isNew ||
							(value is ChangedValue &&
									!value.fromDatabase)) {
							if (value is ChangedValue) {
								action(field, value.newValue)
							} else {
								action(field, value)
							}
						}
					}
				}
			}
		}

		/**
		 * Only stored, dirty list fields that are now empty are passed to the action.
		 */
		fun __removeValues(xObject: XObject, action: (XField, Any?) -> Unit) {
			if (xObject.isLoaded && !xObject.isNew) {
				xObject._values.forEach { (field, value) ->
					if ((field.type == XFieldType.List)) {
						val list: XObjectList = value as XObjectList
						if (list.fromDatabase && list.isDirty) {
							if (list.isEmpty()) {
								action(field, XObjectList.__getItemIds(list))
							}
						}
					}
				}
			}
		}

		/**
		 * Returns true if this object or any object reached through its XObject or list fields had
		 * to be loaded from storage.
		 */
		fun __loadAllRefObjects(obj: XObject): Boolean {
			var result = false
			if (!obj.isLoaded && obj._id >= 0) {
				obj.loadObject()
				result = true
			}

			obj._values.forEach { (field, value) ->
				when (field.type) {
					XFieldType.XObject -> {
						result = __loadRefObject(value) || result
					}
					XFieldType.List -> {
						val list = value as? XObjectList
						if (list != null && !list.isEmpty()) {
							for (item in list) {
								result = __loadRefObject(item) || result
							}
						}
					}
					else -> {
					}
				}
			}

			return result
		}
		private fun __loadRefObject(value: Any): Boolean {
			// Values of XObject fields must be XObject or ChangedValue; a ChangedValue holding
			// null yields false.
			if (value !is XObject && value !is ChangedValue) {
				throw Res.getNotSupportedException(Res.XObjectException_3, value.javaClass.name)
			} else if (value is ChangedValue) {
				return value.newValue?.let { __loadAllRefObjects(it as XObject) } ?: false
			} else {
				return __loadAllRefObjects(value as XObject)
			}
		}

		fun __loadObject(xObject: XObject, values: List<IntKeyValue<Any>>, session: XObjectSession) {
			xObject.loadObject(values, session)
			xObject.setLoaded(true)
		}

		/**
		 * Returns null when the field has no entry; otherwise the first component is null for a
		 * plain value or the fromDatabase flag of an edit.
		 */
		fun __getFieldValue(xObject: XObject, field: XField): Pair<Boolean?, Any?>? {
			val value = xObject._values[field] ?: return null

			return if (value is ChangedValue) {
				Pair(value.fromDatabase, value.newValue)
			} else {
				Pair(null, value)
			}
		}
	}
}
