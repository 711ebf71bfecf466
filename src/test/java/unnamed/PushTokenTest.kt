/*
 * Tests requesting a cloud messaging token through DependencyContainer, built from the app, an
 * installations client backed by a local installations server, an RPC and messaging metadata.
 * installServices fakes the Google Play services package at a given version, with a bound
 * registration service. tokenOf idles the main looper until the pending task finishes. Without the
 * services the request fails. With them the token is made for the app, or for the installation id
 * when manifest metadata enables it.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.RegistrationService
import com.google.firebase.installations.InstallationsServer
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    private val context = RuntimeEnvironment.getApplication()
    private val packages = shadowOf(context.packageManager)
    /**
     * Its second value is the part after the colon in each expected token.
     */
    private val app = AppHandle(context, "1234567890")
    private val server = InstallationsServer()
    private val installations = InstallationsImpl(app, server.url)
    private val metadata = MessagingMetadata(context)
    private val container = DependencyContainer(
        context, app, installations, RequestModel(app, CloudMessagingRpc(context, metadata), installations), metadata
    )

    @After
    fun stopServer() = server.close()

    /** Installs the services at [version] with their registration service, as a device has them. */
    private fun installServices(version: Long) {
        packages.installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            longVersionCode = version
        })
        val register = Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms")
        val component = ComponentName("com.google.android.gms", RegistrationService::class.java.name)
        packages.addServiceIfNotPresent(component)
        packages.addIntentFilterForService(component, IntentFilter(register.action))
        // The binder from Robolectric's service instance is what bindService hands back for the
        // REGISTER intent.
        val binder = Robolectric.setupService(RegistrationService::class.java).onBind(register)
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(register, component, binder)
    }

    private fun tokenOf(task: PendingTask): Any? {
        // Polls up to 1000 times, 10 ms apart, idling the main looper so posted callbacks run;
        // after that the result is read whether the task is done or not.
        repeat(1000) {
            if (!task.isComplete()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        return task.getResult()
    }

    @Test
    fun withoutTheServicesTheRequestFails() {
        val task = container.requestToken()
        assertFalse(container.isInstallationIdEnabled())
        // With no services installed, the task fails with an IOException whose message is
        // MISSING_INSTANCEID_SERVICE.
        assertEquals("MISSING_INSTANCEID_SERVICE", (DependencyContainer.exceptionOf(task) as IOException).message)
    }

    @Test
    fun theServicesGiveATokenForTheSenderAndTheApp() {
        installServices(12000000)
        val task = container.requestToken()
        // The token joins the package name and the app's second value with a colon.
        assertEquals("com.galrario.fontpicker:1234567890", tokenOf(task))
        // Beside the token, the task also exposes an exception whose cause reads Unexpected Error.
        assertEquals("Unexpected Error", DependencyContainer.exceptionOf(task)!!.cause!!.message)
    }

    @Test
    fun withTheInstallationIdTheTokenIsMadeForThatId() {
        installServices(261200000)
        // Metadata on the app's own package turns the installation id path on.
        packages.getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            Bundle().apply { putBoolean("firebase_messaging_installation_id_enabled", true) }
        assertTrue(container.isInstallationIdEnabled())
        val token = tokenOf(container.requestToken())
        // The token then starts with the installation id from the local server instead of the
        // package name.
        assertEquals(installations.getId().getResult().toString() + ":1234567890", token)
    }
}
