/*
 * Named metadata entry with a string value that prints as "name = value" and destructures into
 * (name, value).
 */
package kd.bos.olapServer2.metadata

class PropertyValueItem(xId: Int, name: String, val value: String) : NamedMetadata(xId, name) {

    override fun toString(): String {
        return "$name = $value"
    }

    operator fun component1(): String {
        return name
    }

    operator fun component2(): String {
        return value
    }
}
