/*
 * Hands service worker requests to LocalAssetStore.intercept, so matching ones are answered from
 * the bundled, hash-checked assets.
 */
package family.wari.app

import android.webkit.ServiceWorkerClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

internal class PublicAssetServiceWorkerClient(
    private val publicAssets: LocalAssetStore,
) : ServiceWorkerClient() {
    override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? =
        publicAssets.intercept(request)
}
