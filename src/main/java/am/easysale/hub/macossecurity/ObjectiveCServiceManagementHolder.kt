/*
 * Creates the bridge lazily on first use, after checking for macOS 13 or later.
 */
package am.easysale.hub.macossecurity

internal object ObjectiveCServiceManagementHolder {
    val bridge: ObjectiveCServiceManagementBridge by lazy {
        requireMacOs13OrLater()
        ObjectiveCServiceManagementBridge()
    }
}
