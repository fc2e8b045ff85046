/*
 * Base for selectors: create passes this selector's buffer provider and context to a constructor
 * or factory, so nested selectors share both.
 */
package kd.bos.olapServer2.storages.selectors

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider

internal abstract class SelectorBase(
    protected val bufferProvider: IByteBufferProvider,
    protected val ctx: SelectorContext
) {
    protected fun <T> create(createFun: (IByteBufferProvider, SelectorContext) -> T) = createFun(bufferProvider, ctx)
}
