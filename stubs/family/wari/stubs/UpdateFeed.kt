/*
 * Stand-in for the update server (https://updates.example:8443), part of PortalStub. It publishes
 * one release: /downloads/android/release.json, computed from the real signed APK the build makes
 * (stubs/update-apk/AndroidManifest.xml, key release.p12), and that APK under the release's url.
 * Tests change what it serves through the settable properties.
 */
package family.wari.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate

class UpdateFeed(
    private val dir: File = File(System.getProperty("stub.dir", "target/stub")),
    /** The APK's own versionName, versionCode and minimum Android (minSdk 26), as built. */
    var version: String = "1.7.14",
    var versionCode: Long = 30,
    var minAndroid: String = "8.0",
) {
    /** Content-Type of release.json. */
    var metadataType = "application/json"
    /** Serves the APK with one byte changed, so its hash no longer matches release.json. */
    var tampered = false

    val apk get() = File(dir, "wari-family-1.7.14.apk")
    val url get() = "/downloads/android/wari-family-$version.apk"

    /** The release key's certificate, the one apksigner signed the APK with. */
    val certificate: X509Certificate by lazy {
        val keys = KeyStore.getInstance("PKCS12")
        File(dir, "release.p12").inputStream().use {
            keys.load(it, System.getProperty("stub.password", "wari-stub").toCharArray())
        }
        keys.getCertificate("release") as X509Certificate
    }

    fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod != "GET" -> PortalStub.respond(exchange, 405, "text/plain", "GET only".toByteArray())
            path == "/downloads/android/release.json" -> {
                val bytes = apk.readBytes()
                val body = """{"version":"$version","versionCode":$versionCode,"bytes":${bytes.size},""" +
                    """"sha256":"${sha256(bytes)}","certificateSha256":"${sha256(certificate.encoded)}",""" +
                    """"url":"$url","minAndroid":"$minAndroid"}"""
                PortalStub.respond(exchange, 200, metadataType, body.toByteArray())
            }
            path == url -> {
                val bytes = apk.readBytes()
                if (tampered) bytes[bytes.size / 2] = (bytes[bytes.size / 2].toInt() xor 1).toByte()
                PortalStub.respond(exchange, 200, "application/vnd.android.package-archive", bytes)
            }
            else -> PortalStub.respond(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
