/*
 * When the WebView reports its visual state, this clears the pending intro paint flag and marks
 * the intro ready only if the page is still current and healthy.
 */
package family.wari.app

import android.webkit.WebView

internal class StartupPaintCallback(
    private val epoch: Long, private val activity: MainActivity, private val url: String
) : WebView.VisualStateCallback() {
    override fun onComplete(requestId: Long) {
        // A changed chromeEpoch means this callback is stale, so it leaves the activity's state
        // alone.
        if (epoch != activity.chromeEpoch) return
        activity.introPaintPending = false
        if (activity.alive() && activity.resumed && !activity.pageFailed && !activity.recoveryVisible && url == activity.web.url) {
            activity.intro?.markReady()
        }
    }
}
