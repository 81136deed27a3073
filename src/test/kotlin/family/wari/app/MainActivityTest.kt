package family.wari.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.ScrollView
import family.wari.stubs.PortalStub
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PaintingWebViewShadow::class, RecordingServiceWorkerShadow::class])
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private var portal: PortalStub? = null

    @After
    fun tearDown() {
        portal?.close()
    }

    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun finishPage(url: String) {
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, url)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun startsOnThePortalAndDropsTheIntroOncePainted() {
        assertEquals(UrlPolicy.HOME, shadowOf(activity.web).lastLoadedUrl)
        assertNotNull(activity.intro)
        assertTrue(activity.web.settings.javaScriptEnabled)
        assertNotNull(RecordingServiceWorkerShadow.client)
        // A paint for a page other than the one shown leaves the intro up.
        activity.web.loadUrl(UrlPolicy.NOTES)
        finishPage(UrlPolicy.HOME)
        assertNotNull(activity.intro)
        finishPage(UrlPolicy.NOTES)
        assertNull(activity.intro)
        assertFalse(activity.introPaintPending)
    }

    @Test
    fun linksStayInAppOpenOutsideOrAreRefused() {
        val client = shadowOf(activity.web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request(UrlPolicy.NOTES)))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.org/page")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/page", opened.dataString)
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.org/reset?token=1")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(activity.getString(R.string.unsafe_link), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bundledAssetsAndTheOfflinePageComeFromTheApk() {
        val client = shadowOf(activity.web).webViewClient
        val css = "${UrlPolicy.ORIGIN}/templates/wari_family/css/native-app.css?v=202612160"
        val answer = client.shouldInterceptRequest(activity.web, request(css))
        assertEquals("apk", answer!!.responseHeaders["X-Wari-Asset-Source"])
        assertNull(client.shouldInterceptRequest(activity.web, request(UrlPolicy.HOME, mainFrame = true)))

        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        client.onReceivedError(activity.web, request(UrlPolicy.HOME, mainFrame = true), error)
        assertTrue(activity.pageFailed)
        val offline = shadowOf(activity.web).lastLoadedUrl
        assertTrue(LocalAssetPolicy.isOfflinePage(offline))
        assertEquals("text/html", client.shouldInterceptRequest(activity.web, request(offline, mainFrame = true))!!.mimeType)
        assertNull(activity.intro)
    }

    @Test
    fun rendererGoneShowsRecoveryAndRetryBuildsANewWebView() {
        val old = activity.web
        val epoch = activity.chromeEpoch
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        assertTrue(shadowOf(old).webViewClient.onRenderProcessGone(old, detail))
        assertTrue(activity.recoveryVisible)
        val screen = (activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(0)
        assertTrue(screen is ScrollView)
        val retry = (((screen as ScrollView).getChildAt(0) as android.view.ViewGroup).getChildAt(3) as android.widget.Button)
        assertEquals(activity.getString(R.string.retry), retry.text)
        retry.performClick()
        assertFalse(activity.recoveryVisible)
        assertNotEquals(old, activity.web)
        assertEquals(epoch + 1, activity.chromeEpoch)
        assertEquals(UrlPolicy.HOME, shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun shareSendsTheShareablePageOnly() {
        finishPage(UrlPolicy.HOME)
        activity.web.loadUrl("${UrlPolicy.ORIGIN}/notes?note=7&token=abc")
        activity.onOptionsItemSelected(RoboMenuItem(1))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(activity.getString(R.string.private_action_link), ShadowToast.getTextOfLatestToast())

        activity.web.loadUrl("${UrlPolicy.ORIGIN}/notes?note=7")
        activity.onOptionsItemSelected(RoboMenuItem(1))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("${UrlPolicy.ORIGIN}/notes?note=7", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun downloadsAMembersFileIntoDownloadsAndRefusesUntrustedOnes() {
        portal = PortalStub(listOf(PortalStub.Member(7, "session=member7", "page-token"))).start()
        portal!!.files["report.pdf"] = PortalStub.PortalFile("%PDF-1".toByteArray(), "application/pdf", "attachment; filename=\"report.pdf\"")
        CookieManager.getInstance().setCookie(UrlPolicy.ORIGIN, "session=member7")
        val saved = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(
            Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1")) { saved }
        val listener = shadowOf(activity.web).downloadListener

        listener.onDownloadStart("https://files.example.org/report.pdf", "ua", null, "application/pdf", 6)
        assertEquals(activity.getString(R.string.unsafe_link), ShadowToast.getTextOfLatestToast())

        listener.onDownloadStart("${UrlPolicy.ORIGIN}/files/report.pdf", "ua", null, "application/pdf", 6)
        val deadline = System.currentTimeMillis() + 15_000
        while (ShadowToast.getTextOfLatestToast() == activity.getString(R.string.unsafe_link) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
        val insert = shadowOf(activity.contentResolver).insertStatements.last()
        assertEquals("application/pdf", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertTrue(insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).isNotBlank())
        assertEquals("%PDF-1", saved.toString())
    }
}
