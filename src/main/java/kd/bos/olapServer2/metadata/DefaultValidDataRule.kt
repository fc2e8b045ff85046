/*
 * Valid data rule that keeps its valid sets in an XValidSetCollection.
 */
package kd.bos.olapServer2.metadata

class DefaultValidDataRule(xId: Int, name: String, val validSets: XValidSetCollection) :
    ValidDataRule(xId, name)
