/*
 * Service states whose raw values 0 to 3 are mapped by macOsAppServiceStatusFromRawValue.
 */
package am.easysale.hub.macossecurity

enum class MacOsAppServiceStatus {
    NOT_REGISTERED,
    ENABLED,
    REQUIRES_APPROVAL,
    NOT_FOUND,
}
