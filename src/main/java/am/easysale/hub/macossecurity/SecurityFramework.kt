/*
 * JNA binding to the Security framework's authorization functions. Each function returns an
 * OSStatus that callers check with requireStatus, and PointerByReference parameters receive the
 * created authorization reference.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

internal interface SecurityFramework : Library {
    fun AuthorizationCreate(
        rights: AuthorizationItemSet?,
        environment: AuthorizationItemSet?,
        flags: Int,
        authorization: PointerByReference,
    ): Int

    fun AuthorizationCopyRights(
        authorization: Pointer,
        rights: AuthorizationItemSet,
        environment: AuthorizationItemSet?,
        flags: Int,
        authorizedRights: PointerByReference?,
    ): Int

    /**
     * Writes the external form into caller-provided memory at the given pointer.
     */
    fun AuthorizationMakeExternalForm(authorization: Pointer, externalForm: Pointer): Int

    fun AuthorizationCreateFromExternalForm(externalForm: Pointer, authorization: PointerByReference): Int

    fun AuthorizationFree(authorization: Pointer, flags: Int): Int
}
