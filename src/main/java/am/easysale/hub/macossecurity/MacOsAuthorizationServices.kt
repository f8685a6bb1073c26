/*
 * Shared helpers for calling the Security framework: lazy access to its bindings, building a
 * one-right item set in native memory, and turning OSStatus codes and OS checks into exceptions.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.Memory
import com.sun.jna.NativeLong
import com.sun.jna.Pointer

internal const val ERR_AUTHORIZATION_SUCCESS = 0
internal const val AUTHORIZATION_FLAG_DEFAULTS = 0
internal const val AUTHORIZATION_FLAG_INTERACTION_ALLOWED = 1 shl 0
internal const val AUTHORIZATION_FLAG_EXTEND_RIGHTS = 1 shl 1
internal const val AUTHORIZATION_FLAG_PREAUTHORIZE = 1 shl 4

internal fun security(): SecurityFramework = SecurityFrameworkHolder.instance

internal inline fun <T> withAuthorizationRight(right: String, block: (AuthorizationItemSet) -> T): T {
    // Only 1 to 255 ASCII letters, digits, dots, underscores or hyphens pass; anything else throws
    // IllegalArgumentException.
    require(right.matches(Regex("[A-Za-z0-9._-]{1,255}"))) { "Invalid Authorization Services right" }
    val rightBytes = right.toByteArray(Charsets.UTF_8)
    // ASCII-only input means one byte per char, and the extra byte holds the terminating NUL that
    // setString writes.
    val rightNameBuffer = Memory(rightBytes.size.toLong() + 1L)
    rightNameBuffer.setString(0L, right, "UTF-8")
    val rightItem = AuthorizationItem().apply {
        name = rightNameBuffer
        valueLength = NativeLong(0)
        value = null
        flags = 0
    }
    // write() copies the Kotlin fields into native memory; without it the set would point at
    // zeroed data.
    rightItem.write()
    val rights = AuthorizationItemSet().apply {
        count = 1
        items = rightItem.pointer
    }
    rights.write()
    return block(rights)
}

internal fun requireStatus(operation: String, status: Int) {
    if (status != ERR_AUTHORIZATION_SUCCESS) {
        error("$operation failed with OSStatus $status")
    }
}

internal fun requireMacOs() {
    require(isMacOs()) { "macOS Authorization Services are available only on macOS" }
}

internal fun isMacOs(): Boolean {
    val osName = System.getProperty("os.name").orEmpty()
    return osName.contains("mac", ignoreCase = true)
}
