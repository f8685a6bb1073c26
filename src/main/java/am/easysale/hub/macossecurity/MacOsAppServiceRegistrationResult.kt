/*
 * Pairs a service status with an optional error message from registration.
 */
package am.easysale.hub.macossecurity

data class MacOsAppServiceRegistrationResult(
    val status: MacOsAppServiceStatus,
    val errorMessage: String? = null,
)
