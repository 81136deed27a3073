package family.wari.app

import android.net.Uri
import android.webkit.WebResourceRequest
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalAssetStoreTest {
    private fun request(url: String, method: String = "GET", mainFrame: Boolean = false, headers: Map<String, String> = emptyMap()) =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = headers
        }

    @Test
    fun bundledFilesAreServedOnlyForPlainGets() {
        val store = LocalAssetStore(RuntimeEnvironment.getApplication())
        store.prewarm()
        val offline = store.offlineUrl()!!
        val page = store.intercept(request(offline, mainFrame = true))
        assertNotNull(page)
        assertEquals("text/html", page!!.mimeType)
        assertEquals("apk", page.responseHeaders["X-Wari-Asset-Source"])
        val css = "${UrlPolicy.ORIGIN}/templates/wari_family/css/native-app.css?v=202612160"
        assertEquals("text/css", store.intercept(request(css))!!.mimeType)
        assertNull(store.intercept(request(css, method = "POST")))
        assertNull(store.intercept(request(css, headers = mapOf("Range" to "bytes=0-10"))))
        assertNull(store.intercept(request(css, mainFrame = true)))
        assertNull(store.intercept(request("${UrlPolicy.ORIGIN}/templates/wari_family/css/other.css?v=202612160")))
    }
}
