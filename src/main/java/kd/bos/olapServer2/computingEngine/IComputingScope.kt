/*
 * Declares how a computing unit reads cube values: by factor, member, override coordinates or a
 * dimension-and-members string, plus internal variables by index.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.Member

/**
 * 用来给IComputingUnit提供cube数据
 */
interface IComputingScope
{
    fun getValue(factor: Factor): Any?
    fun getValue(member: Member): Any?
    fun getValue(data: OverrideData): Any?
    fun getValue(dimAndMembers: String): Any?
    fun getInternalVariable(varIndex: Int): Any
}
