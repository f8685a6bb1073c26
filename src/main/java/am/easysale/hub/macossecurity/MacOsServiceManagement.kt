/*
 * Decodes SMAppService raw status values and gates bridge access on running macOS 13 or later.
 */
package am.easysale.hub.macossecurity

internal const val CF_STRING_ENCODING_UTF8 = 0x08000100

/**
 * Any value outside 0 to 3 throws IllegalStateException rather than guessing a status.
 */
fun macOsAppServiceStatusFromRawValue(raw: Int): MacOsAppServiceStatus = when (raw) {
    0 -> MacOsAppServiceStatus.NOT_REGISTERED
    1 -> MacOsAppServiceStatus.ENABLED
    2 -> MacOsAppServiceStatus.REQUIRES_APPROVAL
    3 -> MacOsAppServiceStatus.NOT_FOUND
    else -> error("Unknown SMAppService status: $raw")
}

internal fun bridge(): ObjectiveCServiceManagementBridge =
    ObjectiveCServiceManagementHolder.bridge

internal fun requireMacOs13OrLater() {
    val osName = System.getProperty("os.name").orEmpty()
    require(osName.contains("mac", ignoreCase = true)) {
        "SMAppService is available only on macOS"
    }

    // For example, "14.2.1" gives 14 and passes and "12.6" fails, while an unparseable version
    // gives null and is allowed.
    val major = System.getProperty("os.version")
        .orEmpty()
        .substringBefore('.')
        .toIntOrNull()
    require(major == null || major >= 13) {
        "SMAppService requires macOS 13 or later"
    }
}
