/*
 * Index-based read access to a row's measure values, which may be null.
 */
package kd.bos.olapServer2.dataEntities

interface IMeasureValues
{
    val count:Int
    operator fun get(measureIndex:Int):Any?

}
