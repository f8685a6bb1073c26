/*
 * Calls the ServiceManagement framework's Objective-C API through JNA by resolving classes and
 * selectors in the Objective-C runtime and sending messages with objc_msgSend. withDaemonService
 * turns a plist name into a CoreFoundation string, asks the SMAppService class for the matching
 * daemon service object and hands that object to a caller-supplied block. The send helpers then
 * message that object with the return type each selector needs. The CFString is released once the
 * block finishes.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.Function
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer

internal class ObjectiveCServiceManagementBridge {
    private val objc = NativeLibrary.getInstance("/usr/lib/libobjc.A.dylib")
    private val coreFoundation = NativeLibrary.getInstance(
        "/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation",
    )
    // Loading ServiceManagement registers the framework's Objective-C classes.
    private val serviceManagement = NativeLibrary.getInstance(
        "/System/Library/Frameworks/ServiceManagement.framework/ServiceManagement",
    )

    private val objcGetClass = objc.getFunction("objc_getClass")
    private val selectorRegister = objc.getFunction("sel_registerName")
    private val messageSend = objc.getFunction("objc_msgSend")
    private val cfStringCreate = coreFoundation.getFunction("CFStringCreateWithCString")
    private val cfRelease = coreFoundation.getFunction("CFRelease")

    /**
     * A missing class throws IllegalArgumentException instead of returning a null pointer.
     */
    fun classNamed(name: String): Pointer =
        requireNotNull(objcGetClass.invokePointer(arrayOf<Any>(name))) {
            "Objective-C class $name is unavailable"
        }

    fun <T> withDaemonService(plistName: String, block: (Pointer) -> T): T {
        // The name must end in .plist: "helper.plist" passes, and "helper" throws
        // IllegalArgumentException.
        require(plistName.matches(Regex("[A-Za-z0-9._-]+\\.plist"))) { "Invalid LaunchDaemon plist name" }
        val cfString = requireNotNull(
            cfStringCreate.invokePointer(
                arrayOf<Any?>(null, plistName, CF_STRING_ENCODING_UTF8),
            ),
        ) { "Could not create LaunchDaemon plist string" }

        try {
            val service = requireNotNull(
                sendPointer(
                    receiver = classNamed("SMAppService"),
                    selector = "daemonServiceWithPlistName:",
                    argument = cfString,
                ),
            ) { "SMAppService could not resolve $plistName" }
            // The finally releases the CFString whether the block returns or throws.
            return block(service)
        } finally {
            cfRelease.invokeVoid(arrayOf(cfString))
        }
    }

    fun sendPointer(receiver: Pointer, selector: String, argument: Any? = null): Pointer? {
        val selectorPointer = selector(selector)
        // With no argument, the message carries only the receiver and selector, so argument-less
        // selectors get no extra value.
        return if (argument == null) {
            messageSend.invokePointer(arrayOf<Any>(receiver, selectorPointer))
        } else {
            messageSend.invokePointer(arrayOf<Any>(receiver, selectorPointer, argument))
        }
    }

    fun sendLong(receiver: Pointer, selector: String): Long =
        messageSend.invokeLong(arrayOf<Any>(receiver, selector(selector)))

    /**
     * Any nonzero int result counts as true.
     */
    fun sendBoolean(receiver: Pointer, selector: String, argument: Any?): Boolean =
        messageSend.invokeInt(arrayOf<Any?>(receiver, selector(selector), argument)) != 0

    fun sendVoid(receiver: Pointer, selector: String) {
        messageSend.invokeVoid(arrayOf<Any>(receiver, selector(selector)))
    }

    /**
     * Returns null for a null error, a missing description or a blank one; otherwise returns the
     * trimmed UTF-8 text.
     */
    fun nsErrorDescription(error: Pointer?): String? {
        error ?: return null
        val description = sendPointer(error, "localizedDescription") ?: return null
        val utf8 = sendPointer(description, "UTF8String") ?: return null
        return utf8.getString(0L, "UTF-8").trim().takeIf { it.isNotBlank() }
    }

    private fun selector(name: String): Pointer =
        requireNotNull(selectorRegister.invokePointer(arrayOf<Any>(name))) {
            "Could not resolve Objective-C selector $name"
        }
}
