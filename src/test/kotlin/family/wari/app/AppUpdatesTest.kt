/*
 * Drives MainActivity's update menu against a local PortalStub: the check, the download, the
 * detour to grant install permission, and the handoff to the installer, plus the current,
 * unsupported and failed answers and a tampered download. setUp gives the installed package the
 * certificate the stub publishes, so the signer comparison can succeed. Dialogs appear after
 * background work, so tests poll with `await`, which idles the main looper until the expected
 * title and message show. Downloaded files are inspected in the cache's app-updates directory
 * through `owned`.
 */
package family.wari.app

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import family.wari.stubs.PortalStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [
        PaintingWebViewShadow::class,
        RecordingServiceWorkerShadow::class,
        HeapFileDataSourceShadow::class,
        RealSigningInfoShadow::class,
    ],
)
class AppUpdatesTest {
    /**
     * Built per test instance, because JUnit creates a new instance for each test.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private lateinit var portal: PortalStub
    /** MainActivity.MENU_UPDATE. */
    private val menuUpdate = RoboMenuItem(3)
    /**
     * Re-reads the directory on every access. orEmpty turns a missing directory (listFiles
     * returning null) into no files.
     */
    private val owned get() = File(activity.cacheDir, "app-updates").listFiles().orEmpty()

    @Before
    fun setUp() {
        portal = PortalStub(emptyList()).start()
        // The installed app is signed by the release key, as the published update is.
        val certificate = portal.updates.certificate
        // The installed package's signing info is replaced with the stub's certificate and public
        // key.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo("family.wari.app").signingInfo =
            SigningInfo(3, listOf(Signature(certificate.encoded)), listOf(certificate.publicKey), null)
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        portal.close()
    }

    /**
     * Only a showing dialog counts, so a dismissed one reads as none.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /**
     * Idles the main looper until a dialog with this title (and message, if given) shows and [also]
     * holds, for at most 20 s.
     */
    private fun await(title: Int, message: String? = null, also: () -> Boolean = { true }): AlertDialog {
        // Real time passes between idles so that work outside the main looper can finish and post
        // its result.
        val deadline = System.currentTimeMillis() + 20_000
        // The message is compared only when one was asked for. Otherwise both second elements are
        // null and only the title decides.
        fun shown() = dialog()?.let { listOf("${shadowOf(it).title}", message?.let { _ -> "${shadowOf(it).message}" }) }
        val expected = listOf(activity.getString(title), message)
        while ((shown() != expected || !also()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // After the deadline these asserts report the last state seen instead of returning
        // quietly.
        assertEquals(expected, shown())
        assertTrue(also())
        return dialog()!!
    }

    private fun AlertDialog.click(button: Int) {
        // Idling afterwards runs whatever the click posted before the next assertion.
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun menuChecksDownloadsAndHandsTheApkToTheInstaller() {
        activity.onOptionsItemSelected(menuUpdate)
        // The checking dialog is already up right after the menu call, before any idling.
        assertEquals(activity.getString(R.string.app_update_checking), shadowOf(dialog()).message)
        val available = await(R.string.app_update_available)
        assertEquals(activity.getString(R.string.app_update_available_body, "1.7.14", "1.7.13"), shadowOf(available).message)

        available.click(AlertDialog.BUTTON_POSITIVE)
        // The download dialog is in place as soon as the click has been handled. `await` then
        // waits for the ready dialog.
        val downloading = dialog()!!
        assertEquals(activity.getString(R.string.app_update_download_title, "1.7.14"), shadowOf(downloading).title)
        val ready = await(R.string.app_update_ready)
        // Child 0 holds the status text and child 1 holds the progress bar. Both must read 100
        // once the download is ready.
        val layout = shadowOf(downloading).view as LinearLayout
        assertEquals(100, (layout.getChildAt(1) as ProgressBar).progress)
        assertEquals(activity.getString(R.string.app_update_downloading, 100), (layout.getChildAt(0) as TextView).text)
        // single requires exactly one downloaded file, and its bytes must equal the stub's APK.
        val apk = owned.single()
        assertArrayEquals(portal.updates.apk.readBytes(), apk.readBytes())

        // Without the install permission the settings screen opens; coming back retries.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        ready.click(AlertDialog.BUTTON_POSITIVE)
        await(R.string.app_update_allow_title).click(AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:family.wari.app", settings.dataString)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming stands for returning from the settings screen. On resume the
        // install is retried, now with permission.
        controller.pause().resume()

        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is exposed through the app's content provider under app_updates with its cached
        // file name. The read grant and clipData let the installer open it.
        assertEquals("content://family.wari.app.files/app_updates/${apk.name}", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(install.data, install.clipData!!.getItemAt(0).uri)
        // Reading the URI back through the resolver yields the cached bytes, so the provider maps
        // it to that file.
        val served = activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertArrayEquals(apk.readBytes(), served)
    }

    @Test
    fun checkSaysCurrentUnsupportedOrFailed() {
        // The server publishes the installed release itself.
        portal.updates.version = "1.7.13"
        // The name and code match the installed release, which gives the current dialog.
        portal.updates.versionCode = 29
        activity.onOptionsItemSelected(menuUpdate)
        await(R.string.app_update_current, activity.getString(R.string.app_update_current_body, "1.7.13"))
            .click(AlertDialog.BUTTON_POSITIVE)

        // A release for a newer Android than the device's (SDK 35).
        portal.updates.version = "1.7.14"
        portal.updates.versionCode = 30
        // SDK 35 falls short of Android "16": the dialog keeps the available title but the body
        // says the release is unsupported.
        portal.updates.minAndroid = "16"
        activity.onOptionsItemSelected(menuUpdate)
        await(R.string.app_update_available, activity.getString(R.string.app_update_unsupported, "16"))
            .click(AlertDialog.BUTTON_POSITIVE)

        // Metadata served as anything but JSON is refused.
        portal.updates.minAndroid = "8.0"
        portal.updates.metadataType = "text/html"
        activity.onOptionsItemSelected(menuUpdate)
        await(R.string.app_update_title, activity.getString(R.string.app_update_check_failed))
    }

    @Test
    fun tamperedApkFailsAndItsFileIsDeleted() {
        portal.updates.tampered = true
        activity.onOptionsItemSelected(menuUpdate)
        await(R.string.app_update_available).click(AlertDialog.BUTTON_POSITIVE)
        // The extra condition keeps polling until the failed file is gone, in case it is removed
        // after the dialog shows.
        await(R.string.app_update_title, activity.getString(R.string.app_update_download_failed)) { owned.isEmpty() }
    }
}
