/*
 * Reads a command word and its arguments from the command line, then runs one macOS job: print an
 * authorization external form, check one against a right, ask about, register or unregister a
 * daemon plist, or open Login Items. An optional right name builds both the provider and the
 * verifier; without it, their no-argument constructors are used.
 */
package am.easysale.hub.macossecurity

/**
 * Does the caller's part: creates the System classes, holds them by their interfaces and runs one
 * job per command, printing what it returns.
 */
fun main(args: Array<String>) {
    // The right follows the form for verify and the command otherwise, so "verify FORM com.x" and
    // "authorize com.x" both give "com.x", and "authorize" alone gives null.
    val right = args.getOrNull(if (args.firstOrNull() == "verify") 2 else 1)
    val provider: MacOsAuthorizationExternalFormProvider =
        right?.let { SystemMacOsAuthorizationExternalFormProvider(it) } ?: SystemMacOsAuthorizationExternalFormProvider()
    val verifier: MacOsAuthorizationVerifier =
        right?.let { SystemMacOsAuthorizationVerifier(it) } ?: SystemMacOsAuthorizationVerifier()
    val controller: MacOsDaemonServiceController = SystemMacOsDaemonServiceController()

    when (args.firstOrNull()) {
        "authorize" -> println(provider.externalFormBase64())
        "verify" -> println(verifier.isAuthorized(args[1]))
        "status" -> println(controller.status(args[1]))
        "register" -> println(controller.register(args[1]))
        "unregister" -> println(controller.unregister(args[1]))
        "login-items" -> controller.openSystemSettingsLoginItems()
        else -> println(
            "usage: authorize [right] | verify <form> [right] | status <plist> | register <plist> | " +
                "unregister <plist> | login-items",
        )
    }
}
