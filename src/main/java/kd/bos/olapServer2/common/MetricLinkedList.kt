/*
 * A singly linked list of named metric values, with new nodes pushed onto the head. update changes
 * the first node with the given name, or unlinks it when a query sets null on a node with no
 * initial value. If no node has that name, update pushes a new node. getValue returns null both
 * for a missing name and for a stored null.
 */
package kd.bos.olapServer2.common

class MetricLinkedList {
    var first: MetricNode? = null
    fun getValue(metricName: String): Any? {
        var current = first
        while (current != null) {
            if(metricName==current.name){
                return current.currentValue
            }
            current = current.next
        }
        return null
    }

    fun add(metric: MetricNode) {
        // A node that is still linked would splice its tail into this list, so require throws
        // IllegalArgumentException for it.
        require(metric.next == null)
        metric.next = first
        first = metric
    }

    private fun remove(metric: MetricNode) {
        var current = first
        var pre: MetricNode? = null
        while (current != null) {
            // MetricNode.equals compares only names, so this unlinks the first node with that
            // name.
            if (metric == current) {
                if (pre != null) {
                    pre.next = current.next
                    return
                }
                first = current.next
                return
            } else {
                pre = current
                current = current.next
            }  
        }
    }

    fun update(metricName: String, metricValue: Any?, isFromQuery: Boolean) {
        var current = first
        while(current != null){
            if(current.name==metricName){
                if (metricValue == null && current.initValue == null && isFromQuery) {
                    remove(current)
                } else {
                    current.currentValue = metricValue
                }
                return
            }
            current = current.next
        }
        val node = MetricNode(metricName,null)
        node.currentValue = metricValue
        add(node)
    }
}
