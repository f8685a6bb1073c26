/*
 * Mirrors the native Authorization Services item struct for JNA; the field order sets the native
 * memory layout.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("name", "valueLength", "value", "flags")
@Suppress("UNUSED")
internal class AuthorizationItem : Structure() {
    @JvmField var name: Pointer? = null
    @JvmField var valueLength: NativeLong = NativeLong(0)
    @JvmField var value: Pointer? = null
    @JvmField var flags: Int = 0
}
