/*
 * Loads the Security framework binding lazily on first access, throwing first if the process is
 * not running on macOS.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.Native

internal object SecurityFrameworkHolder {
    val instance: SecurityFramework by lazy {
        requireMacOs()
        Native.load(
            "/System/Library/Frameworks/Security.framework/Security",
            SecurityFramework::class.java,
        )
    }
}
