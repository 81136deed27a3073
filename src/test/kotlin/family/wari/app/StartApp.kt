package family.wari.app

import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import family.wari.stubs.PortalStub
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start under Robolectric (mvn -Pstart test): starts the stand-in portal, launches
 * MainActivity as Android would, plays the WebView provider's and a member page's part, and
 * prints what the app shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PaintingWebViewShadow::class, RecordingServiceWorkerShadow::class, HeapFileDataSourceShadow::class, RealSigningInfoShadow::class])
class StartApp {
    private val token = "0123456789abcdef0123456789abcdef"

    @Test
    fun start() {
        PortalStub(listOf(PortalStub.Member(7, "session=member7", token))).start().use { portal ->
            CookieManager.getInstance().setCookie(UrlPolicy.ORIGIN, "session=member7")
            val certificate = portal.updates.certificate
            val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible()
            val activity = controller.get()
            shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo =
                SigningInfo(3, listOf(Signature(certificate.encoded)), listOf(certificate.publicKey), null)
            controller.windowFocusChanged(true)
            val web = activity.web
            val page = Shadow.extract<PaintingWebViewShadow>(web)
            val url = shadowOf(web).lastLoadedUrl
            println("loaded: $url")
            println("intro showing: ${activity.intro != null}")

            // The member's page: signed in as member 7, with the token the portal gives its pages.
            shadowOf(web).webViewClient.onPageFinished(web, url)
            settle(page)
            println("intro showing after first paint: ${activity.intro != null}")
            val menu = RoboMenu(activity)
            activity.onCreateOptionsMenu(menu)
            println("menu: " + (0 until menu.size()).joinToString(", ") { menu.getItem(it).title })
            println("call setup guide: " + texts(ShadowDialog.getLatestDialog()))
            ShadowDialog.getLatestDialog()?.dismiss()
            settle(page)

            activity.onOptionsItemSelected(RoboMenuItem(4))
            settle(page)
            println("calls settings: " + texts(ShadowDialog.getLatestDialog()))
            ShadowDialog.getLatestDialog()?.dismiss()

            activity.onOptionsItemSelected(RoboMenuItem(3))
            val available = awaitDialog(page, activity.getString(R.string.app_update_available))
            println("app update: " + texts(available))
            (available as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            println("app update: " + texts(awaitDialog(page, activity.getString(R.string.app_update_ready))))
            controller.pause().stop().destroy()
        }
    }

    private fun settle(page: PaintingWebViewShadow) {
        repeat(20) {
            page.playPage(::reply)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    private fun awaitDialog(page: PaintingWebViewShadow, title: String): Dialog? {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog?.isShowing == true && texts(dialog).contains(title)) return dialog
            page.playPage(::reply)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return ShadowDialog.getLatestDialog()
    }

    /** The page's answers: member 7 is signed in; no call is ringing or active. */
    private fun reply(script: String): String = when {
        "wf-family-calls-config" in script -> JSONObject.quote(JSONObject().put("userId", 7).put("token", token).toString())
        script.startsWith("Boolean(") -> "true"
        else -> "null"
    }

    private fun texts(dialog: Dialog?): String =
        dialog?.window?.decorView?.let(::texts).orEmpty()
            .filter { it.visibility == View.VISIBLE && it.text.isNotBlank() }
            .joinToString(" | ") { it.text }
}
