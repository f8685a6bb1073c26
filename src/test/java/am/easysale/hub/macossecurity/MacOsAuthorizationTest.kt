/*
 * Tests the authorization round trip: a provider's base64 form, its length, and whether a verifier
 * accepts it only for the same right. They also cover the OSStatus check's message and behaviour
 * when os.name is not macOS. Each test first deletes the directory named by MACOS_STANDIN, so
 * state does not carry over between tests.
 */
package am.easysale.hub.macossecurity

import java.io.File
import java.util.Base64
import kotlin.random.Random
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Empties the state of the stand-in for macOS that surefire points MACOS_STANDIN at. */
internal fun emptyStandInState(): File =
    File(System.getenv("MACOS_STANDIN")).apply { deleteRecursively() }

/**
 * Sets a JVM system property for one block, and restores the old value in finally so a failing
 * assertion cannot leave it changed for later tests.
 */
internal fun <T> withSystemProperty(name: String, value: String, block: () -> T): T {
    val saved = System.getProperty(name)
    System.setProperty(name, value)
    try {
        return block()
    } finally {
        System.setProperty(name, saved)
    }
}

class MacOsAuthorizationTest {
    @BeforeTest
    fun emptyState() {
        emptyStandInState()
    }

    @Test
    fun verifierAcceptsTheProvidersExternalFormForItsRight() {
        val provider: MacOsAuthorizationExternalFormProvider = SystemMacOsAuthorizationExternalFormProvider("com.example.right")
        val verifier: MacOsAuthorizationVerifier = SystemMacOsAuthorizationVerifier("com.example.right")

        val form = provider.externalFormBase64()

        // The decoded form has a fixed size of 32 bytes, which is why the 31-byte case below must
        // fail.
        assertEquals(32, Base64.getDecoder().decode(form).size)
        assertTrue(verifier.isAuthorized(form))
    }

    @Test
    fun verifierRejectsFormsThatDoNotHoldItsRight() {
        val verifier: MacOsAuthorizationVerifier = SystemMacOsAuthorizationVerifier("com.example.right")
        val otherRightForm = SystemMacOsAuthorizationExternalFormProvider("com.example.other").externalFormBase64()

        assertFalse(verifier.isAuthorized("not base64!"))
        // One byte short of the form length.
        assertFalse(verifier.isAuthorized(Base64.getEncoder().encodeToString(ByteArray(31))))
        // The right length, but bytes no provider produced.
        assertFalse(verifier.isAuthorized(Base64.getEncoder().encodeToString(Random.nextBytes(32))))
        // A genuine form that holds a different right.
        assertFalse(verifier.isAuthorized(otherRightForm))
    }

    @Test
    fun providerRejectsAnInvalidRightName() {
        assertFailsWith<IllegalArgumentException> {
            SystemMacOsAuthorizationExternalFormProvider("bad right").externalFormBase64()
        }
    }

    @Test
    fun requireStatusPassesZeroAndThrowsOtherwiseNamingOperationAndStatus() {
        requireStatus("AuthorizationCreate", 0)
        val failure = assertFailsWith<IllegalStateException> { requireStatus("AuthorizationCopyRights", -60005) }
        // The message has the shape "<operation> failed with OSStatus <status>".
        assertEquals("AuthorizationCopyRights failed with OSStatus -60005", failure.message)
    }

    @Test
    fun offMacOsProviderAndControllerThrowAndVerifierAnswersFalse() {
        // The form is made before os.name is switched, so the verifier's false answer comes from
        // the platform check and not from bad input.
        val form = SystemMacOsAuthorizationExternalFormProvider().externalFormBase64()
        withSystemProperty("os.name", "Linux") {
            assertFailsWith<IllegalArgumentException> { SystemMacOsAuthorizationExternalFormProvider().externalFormBase64() }
            assertFailsWith<IllegalArgumentException> { SystemMacOsDaemonServiceController().status("com.example.daemon.plist") }
            assertFalse(SystemMacOsAuthorizationVerifier().isAuthorized(form))
        }
    }
}
