/*
 * Checks whether a Base64 external form stands for an authorization that already holds the right,
 * with system admin as the default. It returns false instead of throwing when the platform is not
 * macOS, the text is not Base64, the decoded length is not 32, the import fails, or the right is
 * refused.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.Memory
import com.sun.jna.ptr.PointerByReference

import java.util.Base64

internal class SystemMacOsAuthorizationVerifier(
    private val right: String = "system.privilege.admin",
) : MacOsAuthorizationVerifier {
    override fun isAuthorized(externalFormBase64: String): Boolean {
        if (!isMacOs()) return false
        // Malformed Base64 makes the decoder throw, and runCatching turns that into null and then
        // false.
        val decoded = runCatching { Base64.getDecoder().decode(externalFormBase64) }.getOrNull()
            ?: return false
        // an authorization external form is 32 bytes long
        if (decoded.size != 32) return false

        // The import call takes a pointer, so the decoded bytes are copied into a native 32-byte
        // buffer.
        val externalForm = Memory(32)
        externalForm.write(0, decoded, 0, decoded.size)
        val authorizationReference = PointerByReference()
        val createStatus = security().AuthorizationCreateFromExternalForm(externalForm, authorizationReference)
        // Any status other than success counts as not authorized.
        if (createStatus != ERR_AUTHORIZATION_SUCCESS) return false

        val authorization = authorizationReference.value ?: return false
        try {
            // Default flags forbid user interaction, so only a right already held by the imported form
            // passes.
            return withAuthorizationRight(right) { rights ->
                security().AuthorizationCopyRights(
                    authorization = authorization,
                    rights = rights,
                    environment = null,
                    flags = AUTHORIZATION_FLAG_DEFAULTS,
                    authorizedRights = null,
                ) == ERR_AUTHORIZATION_SUCCESS
            }
        } finally {
            // The imported reference is released whatever the check returned.
            security().AuthorizationFree(authorization, AUTHORIZATION_FLAG_DEFAULTS)
        }
    }
}
