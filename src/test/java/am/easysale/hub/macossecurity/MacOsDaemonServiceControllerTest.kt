/*
 * Tests the daemon lifecycle through the controller interface. Status is NOT_FOUND until a plist
 * file exists under LaunchDaemons in the state directory. Registering alone gives
 * REQUIRES_APPROVAL, and opening Login Items then approves it, giving ENABLED. Each test starts
 * from an emptied state directory and installs the plist itself when it needs one.
 */
package am.easysale.hub.macossecurity

import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull

private const val PLIST = "com.example.daemon.plist"

class MacOsDaemonServiceControllerTest {
    private val controller: MacOsDaemonServiceController = SystemMacOsDaemonServiceController()
    private lateinit var plist: File

    @BeforeTest
    fun emptyState() {
        // Only the path is built here; the file exists only after installPlist.
        plist = emptyStandInState().resolve("LaunchDaemons/$PLIST")
    }

    private fun installPlist() {
        // The whole state directory was deleted before this test, so the parent folders must be
        // created again.
        plist.parentFile.mkdirs()
        plist.writeText("<plist/>")
    }

    @Test
    fun statusIsNotFoundUntilThePlistIsInTheBundle() {
        assertEquals(MacOsAppServiceStatus.NOT_FOUND, controller.status(PLIST))
        installPlist()
        assertEquals(MacOsAppServiceStatus.NOT_REGISTERED, controller.status(PLIST))
    }

    @Test
    fun registerRequiresApprovalFirst() {
        installPlist()
        assertEquals(
            MacOsAppServiceRegistrationResult(MacOsAppServiceStatus.REQUIRES_APPROVAL, "Operation not permitted"),
            controller.register(PLIST),
        )
    }

    @Test
    fun loginItemsApprovalEnablesTheDaemon() {
        installPlist()
        // The registration must be pending before Login Items is opened, or there is nothing to
        // approve.
        controller.register(PLIST)
        controller.openSystemSettingsLoginItems()
        assertEquals(MacOsAppServiceStatus.ENABLED, controller.status(PLIST))
        // Registering again once approved gives ENABLED with no error text.
        assertEquals(MacOsAppServiceRegistrationResult(MacOsAppServiceStatus.ENABLED), controller.register(PLIST))
    }

    @Test
    fun unregisterRemovesTheRegistration() {
        installPlist()
        controller.register(PLIST)
        assertEquals(MacOsAppServiceRegistrationResult(MacOsAppServiceStatus.NOT_REGISTERED), controller.unregister(PLIST))
    }

    @Test
    fun unregisterOfADaemonThatIsNotRegisteredGivesErrorText() {
        installPlist()
        val result = controller.unregister(PLIST)
        assertEquals(MacOsAppServiceStatus.NOT_REGISTERED, result.status)
        // Unregistering a plist that was never registered still reports NOT_REGISTERED, but with
        // error text.
        assertNotNull(result.errorMessage)
    }

    @Test
    fun controllerRejectsAnInvalidPlistNameAndMacOs12() {
        assertFailsWith<IllegalArgumentException> { controller.status("com.example.daemon.txt") }
        // An os.version of 12.6 is rejected even for a valid plist name.
        withSystemProperty("os.version", "12.6") {
            assertFailsWith<IllegalArgumentException> { controller.status(PLIST) }
        }
    }

    @Test
    fun rawStatusValuesMapToTheirStatus() {
        // Raw values 0 to 3 map, in order, to the four statuses; 4 is out of range and throws.
        assertEquals(
            listOf(
                MacOsAppServiceStatus.NOT_REGISTERED,
                MacOsAppServiceStatus.ENABLED,
                MacOsAppServiceStatus.REQUIRES_APPROVAL,
                MacOsAppServiceStatus.NOT_FOUND,
            ),
            (0..3).map(::macOsAppServiceStatusFromRawValue),
        )
        assertFailsWith<IllegalStateException> { macOsAppServiceStatusFromRawValue(4) }
    }
}
