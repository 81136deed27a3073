/*
 * Serves web assets bundled in the APK to a WebView in place of network fetches. A JSON manifest
 * maps each URL to an asset file, MIME type, byte size and SHA-256, and any problem with the
 * manifest leaves the map empty, so nothing is intercepted. An asset body is used only after its
 * size and hash check out. Bodies are cached by hash, either ahead of time by prewarm or on the
 * first request in intercept.
 */
package family.wari.app

import android.content.Context
import android.content.res.AssetManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

internal class LocalAssetStore(context: Context) {
    private val assets: AssetManager = context.applicationContext.assets
    private val bodies = ConcurrentHashMap<String, ByteArray>()
    /**
     * Lazy, so the manifest is parsed once, on first use by any public method.
     */
    private val entries: Map<String, LocalAssetEntry> by lazy { loadManifest() }

    fun prewarm() {
        val critical = setOf(
            "family.css", "family-app.css", "welcome.css", "native-app.css",
            "theme-core.css", "family-app.js", "native-app.js", "theme.js", "app-offline.html",
        )
        // Entries sharing a hash are read once. The match uses the last path segment with any
        // query removed, so "/static/theme.js?v=2" counts as theme.js.
        entries.values.distinctBy { it.sha256 }
            .filter { it.url.substringBefore('?').substringAfterLast('/') in critical }
            .forEach { entry ->
                try {
                    // putIfAbsent keeps a body that intercept may already have cached. A failed
                    // read or check leaves the asset to be read on request.
                    readVerified(entry)?.let { bodies.putIfAbsent(entry.sha256, it) }
                } catch (_: Exception) {
                }
            }
    }

    fun offlineUrl(): String? = entries.values.firstOrNull {
        LocalAssetPolicy.isOfflinePage(it.url)
    }?.url

    /**
     * Returning null lets the WebView fetch the request normally. That happens when
     * LocalAssetPolicy.find matches no entry or the asset fails verification.
     */
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        val entry = LocalAssetPolicy.find(
            request.url.toString(), request.method,
            request.isForMainFrame, request.requestHeaders, entries,
        ) ?: return null
        return try {
            val bytes = bodies[entry.sha256]
                ?: readVerified(entry)?.also { bodies[entry.sha256] = it }
                ?: return null
            // Images get no charset, and every other type is declared as UTF-8; for example,
            // text/css becomes "text/css; charset=UTF-8".
            val charset = if (entry.mimeType.startsWith("image/")) null else "UTF-8"
            val headers = mapOf(
                "Content-Type" to if (charset == null) entry.mimeType else "${entry.mimeType}; charset=$charset",
                "Content-Length" to bytes.size.toString(),
                "Cache-Control" to "public, max-age=31536000, immutable",
                "X-Content-Type-Options" to "nosniff",
                "X-Wari-Asset-Source" to "apk",
            )
            WebResourceResponse(entry.mimeType, charset, 200, "OK", headers, ByteArrayInputStream(bytes))
        } catch (_: Exception) { null }
    }

    private fun loadManifest(): Map<String, LocalAssetEntry> = try {
        val text = assets.open("local-web/manifest.json").use { input ->
            val bytes = input.readBytes()
            // A manifest over 262144 bytes fails require, and the whole store falls back to an
            // empty map.
            require(bytes.size <= 262144)
            bytes.toString(Charsets.UTF_8)
        }
        val root = JSONObject(text)
        require(root.getInt("format") == 1)
        val values = root.getJSONArray("assets")
        require(values.length() <= LocalAssetPolicy.MAX_ENTRIES)
        buildMap {
            for (index in 0 until values.length()) {
                val value = values.getJSONObject(index)
                val entry = LocalAssetEntry(
                    url = value.getString("url"), file = value.getString("file"),
                    mimeType = value.getString("mimeType"), bytes = value.getInt("bytes"),
                    sha256 = value.getString("sha256"),
                )
                // Unsafe entries and duplicate URLs invalidate the whole manifest.
                require(LocalAssetPolicy.isSafeEntry(entry) && put(entry.url, entry) == null)
            }
        }
    } catch (_: Exception) {
        emptyMap()
    }

    // Returns the asset only if its size and SHA-256 match the manifest entry.
    private fun readVerified(entry: LocalAssetEntry): ByteArray? {
        val bytes = assets.open(entry.file).use { input ->
            val output = ByteArrayOutputStream(entry.bytes)
            val buffer = ByteArray(16 * 1024)
            var total = 0
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                total += read
                // Stops once the stream outgrows the declared size; for example, a 120-byte file
                // against bytes = 100 is rejected without buffering the rest.
                if (total > entry.bytes) return null
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        // A file shorter than declared gets through the loop, so it is caught here.
        if (bytes.size != entry.bytes) return null
        // The hex is lowercase with two digits per byte, so the manifest's sha256 must be
        // lowercase to match.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        return bytes.takeIf { digest == entry.sha256 }
    }
}
