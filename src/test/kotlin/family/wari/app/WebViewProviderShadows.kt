package family.wari.app

import android.os.Handler
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Stands in for the WebView provider's paint signal (onComplete is posted to the main looper) and
 * keeps every script the app evaluates, so a test can play the page for all of them.
 */
@Implements(WebView::class)
class PaintingWebViewShadow : ShadowWebView() {
    val unanswered = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        Handler(Looper.getMainLooper()).post { callback.onComplete(requestId) }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        unanswered += script to callback
    }

    /** Answers each waiting script with the page's reply; scripts it returns null for keep waiting. */
    fun playPage(reply: (String) -> String?): List<String> {
        val answered = mutableListOf<String>()
        while (true) {
            val next = unanswered.firstOrNull { reply(it.first) != null } ?: return answered
            unanswered.remove(next)
            answered += next.first
            next.second?.onReceiveValue(reply(next.first))
        }
    }
}

/** Stands in for the provider's service worker controller, keeping the client the app sets. */
@Implements(ServiceWorkerController::class)
class RecordingServiceWorkerShadow {
    companion object {
        var client: ServiceWorkerClient? = null
        private val controller = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(value: ServiceWorkerClient?) {
                client = value
            }
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}
