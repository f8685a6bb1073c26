/*
 * Drives Service Management SMAppService daemons through an Objective-C bridge, and every public
 * method first requires macOS 13 or later. Status reads the raw status of the service for a plist
 * name. Register and unregister share mutate, which sends a selector with an error out-parameter
 * and then reads the status again.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.ptr.PointerByReference

internal class SystemMacOsDaemonServiceController : MacOsDaemonServiceController {
    override fun status(plistName: String): MacOsAppServiceStatus {
        requireMacOs13OrLater()
        // The bridge returns status as a long, which is narrowed to Int before it is mapped.
        return bridge().withDaemonService(plistName) { service ->
            macOsAppServiceStatusFromRawValue(bridge().sendLong(service, "status").toInt())
        }
    }

    override fun register(plistName: String): MacOsAppServiceRegistrationResult {
        requireMacOs13OrLater()
        return mutate(plistName, "registerAndReturnError:")
    }

    override fun unregister(plistName: String): MacOsAppServiceRegistrationResult {
        requireMacOs13OrLater()
        return mutate(plistName, "unregisterAndReturnError:")
    }

    override fun openSystemSettingsLoginItems() {
        requireMacOs13OrLater()
        // This message goes to the SMAppService class itself, not to a service instance.
        val serviceClass = bridge().classNamed("SMAppService")
        bridge().sendVoid(serviceClass, "openSystemSettingsLoginItems")
    }

    private fun mutate(plistName: String, selector: String): MacOsAppServiceRegistrationResult {
        return bridge().withDaemonService(plistName) { service ->
            val error = PointerByReference()
            val success = bridge().sendBoolean(service, selector, error)
            // Status is read after the attempt, so the result shows the state left behind even
            // when the request failed.
            val status = macOsAppServiceStatusFromRawValue(bridge().sendLong(service, "status").toInt())
            // The error message is null on success; on failure it is the NSError description, or
            // fixed text when there is none.
            MacOsAppServiceRegistrationResult(
                status = status,
                errorMessage = if (success) null else bridge().nsErrorDescription(error.value) ?: "Service Management rejected the request",
            )
        }
    }
}
