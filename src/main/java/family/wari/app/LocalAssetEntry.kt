/*
 * One locally stored web asset: its URL, stored file name, MIME type, size and SHA-256 hex.
 */
package family.wari.app

data class LocalAssetEntry(
    val url: String,
    val file: String,
    val mimeType: String,
    val bytes: Int,
    val sha256: String
)
