package family.wari.app

import android.os.Handler
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Stands in for the WebView provider's paint signal: onComplete is posted to the main looper. */
@Implements(WebView::class)
class PaintingWebViewShadow : ShadowWebView() {
    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        Handler(Looper.getMainLooper()).post { callback.onComplete(requestId) }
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
