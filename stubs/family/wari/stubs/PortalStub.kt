/*
 * Stand-in for the Wari Family portal (https://portal.example:8443) and its update server
 * (https://updates.example:8443), which can't be had here. One HTTPS server on 127.0.0.1:8443
 * plays both; the JVM's hosts file (-Djdk.net.hosts.file) maps the app's own host names to it and
 * the trust store made at build time trusts its key, so no host name in the app changes.
 * It knows only the members it was started with.
 */
package family.wari.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class PortalStub(val members: List<Member>) : AutoCloseable {
    /** A signed-in member: the portal's session cookie and the token its pages hand the app. */
    data class Member(val userId: Long, val cookie: String, val pageToken: String)

    /** A file the portal serves to signed-in members under /files/<name>. */
    class PortalFile(val bytes: ByteArray, val contentType: String, val disposition: String?)

    val files = java.util.concurrent.ConcurrentHashMap<String, PortalFile>()
    val calls = CallsApi(this)
    val updates = UpdateFeed()
    private var server: HttpsServer? = null
    private var workers: ExecutorService? = null

    fun start(): PortalStub {
        val dir = File(System.getProperty("stub.dir", "target/stub"))
        val password = System.getProperty("stub.password", "wari-stub").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(dir, "server.p12").inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(managers.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool().also { workers = it }
            createContext("/") { exchange ->
                try {
                    route(exchange)
                } catch (e: Exception) {
                    respond(exchange, 500, "text/plain", e.toString().toByteArray())
                } finally {
                    exchange.close()
                }
            }
            start()
        }
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
        workers?.shutdownNow()
    }

    /** The member whose session cookie the request carries, if any. */
    fun member(exchange: HttpExchange): Member? {
        val cookies = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }.map { it.trim() }
        return members.firstOrNull { it.cookie in cookies }
    }

    private fun route(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        when {
            host == "updates.example" -> updates.handle(exchange)
            path.startsWith("/files/") && exchange.requestMethod == "GET" -> serveFile(exchange, path)
            path.startsWith("/api/calls/") || path.startsWith("/stub/") -> calls.handle(exchange)
            else -> respond(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun serveFile(exchange: HttpExchange, path: String) {
        if (member(exchange) == null) {
            respond(exchange, 401, "text/plain", "sign in".toByteArray())
            return
        }
        val file = files[path.removePrefix("/files/")]
        if (file == null) {
            respond(exchange, 404, "text/plain", "not found".toByteArray())
            return
        }
        file.disposition?.let { exchange.responseHeaders.add("Content-Disposition", it) }
        respond(exchange, 200, file.contentType, file.bytes)
    }

    companion object {
        const val PORT = 8443

        fun respond(exchange: HttpExchange, status: Int, type: String?, body: ByteArray?) {
            type?.let { exchange.responseHeaders.add("Content-Type", it) }
            if (body == null || body.isEmpty()) {
                exchange.sendResponseHeaders(status, -1)
            } else {
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }

        fun json(exchange: HttpExchange, status: Int, body: String) =
            respond(exchange, status, "application/json", body.toByteArray())

        /** Runs the stand-in as a plain JVM process: members given as id:cookie:token. */
        @JvmStatic
        fun main(args: Array<String>) {
            val members = args.map { value ->
                val (id, cookie, token) = value.split(':', limit = 3)
                Member(id.toLong(), cookie, token)
            }
            PortalStub(members).start()
            println("stand-in portal on https://127.0.0.1:$PORT for ${members.size} member(s)")
        }
    }
}
