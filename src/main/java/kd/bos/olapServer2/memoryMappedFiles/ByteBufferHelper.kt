/*
 * Loads the DirectByteBuffer class by reflection, reads its static unsafe field and looks up its
 * address method. Both the field and the method are made accessible once, when the object is first
 * initialized. If the runtime lacks these members or refuses access, that first use throws.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.lang.reflect.AccessibleObject
import java.lang.reflect.Field
import java.lang.reflect.Method

import sun.misc.Unsafe

internal object ByteBufferHelper {
    val directByteBufferClass: Class<*> //java.nio.DirectByteBuffer
    val unsafeValue: Unsafe
    val addressMethod: Method

    init {
        directByteBufferClass = Class.forName("java.nio.DirectByteBuffer")
        // The static Unsafe instance held by DirectByteBuffer
        val filed: Field = directByteBufferClass.getDeclaredField("unsafe")
        AccessibleObject.setAccessible(arrayOf<AccessibleObject>(filed), true)
        unsafeValue = filed.get(null) as Unsafe
        addressMethod = directByteBufferClass.getMethod("address")
        AccessibleObject.setAccessible(arrayOf<AccessibleObject>(addressMethod), true)
    }
}
