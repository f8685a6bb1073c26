/*
 * Contract for checking, registering and unregistering a daemon by plist name, and for opening the
 * login items settings.
 */
package am.easysale.hub.macossecurity

interface MacOsDaemonServiceController {
    fun status(plistName: String): MacOsAppServiceStatus

    fun register(plistName: String): MacOsAppServiceRegistrationResult

    fun unregister(plistName: String): MacOsAppServiceRegistrationResult

    fun openSystemSettingsLoginItems()
}
