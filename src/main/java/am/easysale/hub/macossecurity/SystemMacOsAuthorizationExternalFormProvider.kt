/*
 * Gets macOS Security framework authorization for a right (system admin by default) and returns
 * its 32-byte external form as Base64 text. An empty authorization is created, granted the right,
 * exported, and freed in a finally block, whether or not a later step throws.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.Memory
import com.sun.jna.ptr.PointerByReference

import java.util.Base64

internal class SystemMacOsAuthorizationExternalFormProvider(
    private val right: String = "system.privilege.admin",
) : MacOsAuthorizationExternalFormProvider {
    override fun externalFormBase64(): String {
        requireMacOs()
        val authorizationReference = PointerByReference()
        requireStatus(
            operation = "AuthorizationCreate",
            status = security().AuthorizationCreate(null, null, AUTHORIZATION_FLAG_DEFAULTS, authorizationReference),
        )
        // A success status with no reference still fails here, with an IllegalArgumentException.
        val authorization = requireNotNull(authorizationReference.value) { "AuthorizationCreate returned no authorization reference" }
        try {
            // The Base64 string built inside the block is what this method returns. Interaction
            // allowed lets the system ask the user for credentials while rights are copied, so
            // this call can block on a prompt.
            return withAuthorizationRight(right) { rights ->
                requireStatus(
                    operation = "AuthorizationCopyRights",
                    status = security().AuthorizationCopyRights(
                        authorization = authorization,
                        rights = rights,
                        environment = null,
                        flags = AUTHORIZATION_FLAG_INTERACTION_ALLOWED or AUTHORIZATION_FLAG_EXTEND_RIGHTS or
                            AUTHORIZATION_FLAG_PREAUTHORIZE,
                        authorizedRights = null,
                    ),
                )

                // an authorization external form is 32 bytes long
                val externalForm = Memory(32)
                // The export runs only after the right has been granted, so the form carries that
                // granted right.
                requireStatus(
                    operation = "AuthorizationMakeExternalForm",
                    status = security().AuthorizationMakeExternalForm(authorization, externalForm),
                )
                // 32 bytes encode to a 44-character Base64 string, the exact input the verifier
                // accepts.
                Base64.getEncoder().encodeToString(
                    externalForm.getByteArray(0, 32),
                )
            }
        } finally {
            // The reference is freed on success and on failure, after the string has already been
            // built.
            security().AuthorizationFree(authorization, AUTHORIZATION_FLAG_DEFAULTS)
        }
    }
}
