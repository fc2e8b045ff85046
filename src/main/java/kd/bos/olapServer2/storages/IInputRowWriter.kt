package kd.bos.olapServer2.storages

internal interface IInputRowWriter
    : IInputRowWriter4Save, IInputRowWriter4Calc, IInputRowWriter4Redo, IInputRowIndexMap {
}
