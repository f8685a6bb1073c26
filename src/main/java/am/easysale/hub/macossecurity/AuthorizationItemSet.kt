/*
 * Native set of authorization items: a count and a pointer to that many contiguous items.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("count", "items")
@Suppress("UNUSED")
internal class AuthorizationItemSet : Structure() {
    @JvmField var count: Int = 0
    @JvmField var items: Pointer? = null
}
