/*
 * Decides whether a web request may be answered from locally stored assets. find accepts only GET
 * requests without range headers, and main-frame requests only for the offline page. It then looks
 * up the entry by exact URL. isSafeEntry accepts that entry only if UrlPolicy.isTrusted passes,
 * the path is on a fixed allow-list and the query is a numeric version. The MIME type, size and
 * file name must also match.
 */
package family.wari.app

import java.net.URI

object LocalAssetPolicy {
    const val MAX_ENTRIES = 512
    const val MAX_ASSET_BYTES = 2 * 1024 * 1024
    const val OFFLINE_PATH = "/templates/wari_family/app-offline.html"

    private val hashRegex = Regex("[a-f0-9]{64}")
    /**
     * The query must be 9 to 12 digits, optionally after v=. For example, v=123456789 passes.
     */
    private val versionRegex = Regex("(?:v=)?[0-9]{9,12}")
    /**
     * Names allow only lowercase letters, digits, underscore and hyphen, so dots and slashes
     * cannot reach other directories.
     */
    private val assetPathRegex = Regex(
        "/templates/wari_family/(" +
            "css/[a-z0-9_-]+\\.css|" +
            "js/[a-z0-9_-]+\\.js)"
    )
    private val allowedVideoPaths = setOf(
        "/media/com_easysocial/scripts/site-4.0.15.min.js",
        "/plugins/system/easysocialvideolocales/media/video-site.css",
        "/plugins/system/easysocialvideolocales/media/upload-recovery.js",
        "/plugins/system/easysocialvideolocales/media/upload-site.js",
        "/plugins/system/viewtransitionguard/media/guard.js"
    )
    private val allowedImagePaths = setOf(
        "/images/wari/branding/wari-logo-transparent.png",
        "/images/wari/branding/app-icon-192.png"
    )

    fun isOfflinePage(url: String): Boolean {
        return try {
            val uri = URI(url)
            UrlPolicy.isTrusted(url) && uri.rawPath == OFFLINE_PATH
        } catch (_: Exception) {
            false
        }
    }

    fun isSafeEntry(entry: LocalAssetEntry): Boolean {
        val uri = try { URI(entry.url) } catch (_: Exception) { return false }
        if (!UrlPolicy.isTrusted(entry.url) || uri.rawFragment != null) return false
        val path = uri.rawPath ?: return false
        val isAllowedPath = assetPathRegex.matches(path) ||
            path in allowedVideoPaths || path in allowedImagePaths || path == OFFLINE_PATH
        if (!isAllowedPath) return false
        // The whole raw query is matched, so any extra parameter fails.
        if (!versionRegex.matches(uri.rawQuery.orEmpty())) return false
        // The type comes from the path. Any allowed path that is not the offline page, a png or a
        // .css file ends in .js.
        val expectedMime = when {
            path == OFFLINE_PATH -> "text/html"
            path in allowedImagePaths -> "image/png"
            path.endsWith(".css") -> "text/css"
            else -> "application/javascript"
        }
        return entry.mimeType == expectedMime &&
            entry.bytes in 1..MAX_ASSET_BYTES &&
            hashRegex.matches(entry.sha256) &&
            entry.file == "local-web/${entry.sha256}.bin"
    }

    fun find(
        url: String,
        method: String,
        isMainFrame: Boolean,
        requestHeaders: Map<String, String>,
        entries: Map<String, LocalAssetEntry>
    ): LocalAssetEntry? {
        // && binds tighter than ||, so main-frame requests are refused unless they are for the
        // offline page.
        if (method != "GET" || isMainFrame && !isOfflinePage(url)) return null
        // Range and If-Range requests get null, so no partial response is built from a whole
        // stored file.
        if (requestHeaders.keys.any {
                it.equals("Range", ignoreCase = true) || it.equals("If-Range", ignoreCase = true)
            }
        ) return null
        // The entry's own url must equal the lookup key, so an entry stored under a different key
        // is not served.
        return entries[url]?.takeIf { it.url == url && isSafeEntry(it) }
    }
}
