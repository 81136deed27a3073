package family.wari.app

import android.webkit.CookieManager
import family.wari.stubs.PortalStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start under Robolectric (mvn -Pstart test): starts the stand-in portal, launches
 * MainActivity as Android would, plays the WebView provider's part and prints what the app shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PaintingWebViewShadow::class, RecordingServiceWorkerShadow::class])
class StartApp {
    @Test
    fun start() {
        PortalStub(listOf(PortalStub.Member(7, "session=member7", "page-token-7"))).start().use {
            CookieManager.getInstance().setCookie(UrlPolicy.ORIGIN, "session=member7")
            val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
            val web = activity.web
            val url = shadowOf(web).lastLoadedUrl
            println("loaded: $url")
            println("intro showing: ${activity.intro != null}")
            shadowOf(web).webViewClient.onPageFinished(web, url)
            ShadowLooper.idleMainLooper()
            println("intro showing after first paint: ${activity.intro != null}")
            val menu = RoboMenu(activity)
            activity.onCreateOptionsMenu(menu)
            println("menu: " + (0 until menu.size()).joinToString(", ") { menu.getItem(it).title })
        }
    }
}
