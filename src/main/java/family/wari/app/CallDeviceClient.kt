package family.wari.app

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Talks to the portal's calls API for this installation: enrollment, the listener's checks,
 * declines and revocation. Every exchange runs inside a [BoundedCallRequest] with its
 * [CallRequestPolicy] budget, so a stalled network cannot hold a caller past the budget.
 */
class CallDeviceClient : AutoCloseable {
    data class Enrollment(val userId: Long, val expiresAt: Long)

    /**
     * A failed exchange, with the phase the request had reached, so a timeout can say where it
     * stalled.
     */
    class RequestFailed(
        val failure: CallConnectionFailure,
        val phase: CallRequestPhase?,
    ) : IOException(failure.name)

    private val bounded = BoundedCallRequest()

    /** Registers [identity] for the member whose session [cookie] and page [token] these are. */
    fun register(identity: CallDeviceStore.Identity, token: String, cookie: String): Enrollment =
        exchange("devices", CallRequestPolicy.enrollment, JSONObject()
            .put("token", token)
            .put("installation_id", identity.installationId)
            .put("secret", identity.secret), cookie) { body ->
            val values = JSONObject(body)
            val userId = values.optString("user_id").toLongOrNull()
            val expiresAt = values.optString("expires_at").toLongOrNull()
            // Both arrive as strings; anything that is not a positive number is not an enrollment.
            if (userId == null || userId < 1 || expiresAt == null || expiresAt < 1) null
            else Enrollment(userId, expiresAt)
        }

    fun revoke(credentials: CallDeviceStore.Credentials) {
        exchange("revoke", CallRequestPolicy.forAction("revoke"), device(credentials)) { }
    }

    fun decline(credentials: CallDeviceStore.Credentials, callId: String) {
        exchange("decline", CallRequestPolicy.forAction("decline"),
            device(credentials).put("call_id", callId)) { }
    }

    /**
     * One listener check. Each event comes back as the string fields CallPushMessage.parse reads.
     * [timing] receives the request phases; [started] is handed the live call before it runs and
     * may refuse it (it is then cancelled by whoever refused).
     */
    internal fun check(
        credentials: CallDeviceStore.Credentials,
        timing: CallListenerTimingPolicy.Token?,
        started: (Call) -> Boolean = { true },
    ): List<Map<String, String>> = exchange("check", CallRequestPolicy.forAction("check"),
        device(credentials), timing = timing, started = started) { body ->
        val events = JSONObject(body).optJSONArray("events") ?: return@exchange null
        (0 until events.length()).mapNotNull { index ->
            val item = events.optJSONObject(index) ?: return@mapNotNull null
            fields.filter(item::has).associateWith { item.optString(it) }
        }
    }

    override fun close() = bounded.close()

    private fun device(credentials: CallDeviceStore.Credentials) = JSONObject()
        .put("installation_id", credentials.installationId)
        .put("secret", credentials.secret)

    /**
     * Runs one POST to /api/calls/[path] and reads its body with [read]; a null from [read], or a
     * body it cannot parse, is UNEXPECTED_RESPONSE. Every failure leaves as [RequestFailed].
     */
    private fun <T : Any> exchange(
        path: String,
        budget: CallRequestBudget,
        payload: JSONObject,
        cookie: String? = null,
        timing: CallListenerTimingPolicy.Token? = null,
        started: (Call) -> Boolean = { true },
        read: (String) -> T?,
    ): T {
        val phases = Phases(timing)
        val client = http.newBuilder()
            .connectTimeout(budget.connectMillis.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(budget.readMillis.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(budget.readMillis.toLong(), TimeUnit.MILLISECONDS)
            .callTimeout(budget.totalMillis.toLong(), TimeUnit.MILLISECONDS)
            .eventListener(phases)
            .build()
        val request = Request.Builder()
            .url("${UrlPolicy.ORIGIN}/api/calls/$path")
            .post(payload.toString().toRequestBody(json))
            .apply { if (cookie != null) header("Cookie", cookie) }
            .build()
        val call = client.newCall(request)
        if (!started(call)) throw RequestFailed(CallConnectionFailure.UNKNOWN, null)
        return try {
            bounded.run(budget.totalMillis.toLong()) {
                call.execute().use { response -> handle(response, read) }
            }
        } catch (error: RequestFailed) {
            throw error
        } catch (error: Exception) {
            // The bounded deadline only interrupts the worker; cancelling frees the socket too.
            call.cancel()
            if (error is InterruptedException) Thread.currentThread().interrupt()
            throw RequestFailed(CallConnectionFailure.from(error), phases.current)
        }
    }

    private fun <T : Any> handle(response: Response, read: (String) -> T?): T {
        CallServerClockObservation.observe(response.header("Date"))
        if (!response.isSuccessful) {
            throw RequestFailed(CallConnectionFailure.http(response.code), null)
        }
        val source = response.body.source()
        // A body over the limit is not a calls API answer; it is refused rather than buffered.
        if (source.request(MAX_BODY + 1L)) {
            throw RequestFailed(CallConnectionFailure.UNEXPECTED_RESPONSE, null)
        }
        val text = source.buffer.readUtf8()
        val value = try {
            read(text)
        } catch (_: Exception) {
            null
        }
        return value ?: throw RequestFailed(CallConnectionFailure.UNEXPECTED_RESPONSE, null)
    }

    /** Follows one call through its phases, reporting each to the listener timing when timed. */
    private class Phases(private val timing: CallListenerTimingPolicy.Token?) : EventListener() {
        @Volatile
        var current: CallRequestPhase? = null
            private set

        private fun enter(phase: CallRequestPhase) {
            current = phase
            timing?.let { CallListenerTiming.phase(it, phase) }
        }

        override fun callStart(call: Call) = enter(CallRequestPhase.CONNECT_UPLOAD)
        override fun dnsStart(call: Call, domainName: String) = enter(CallRequestPhase.DNS)
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
            enter(CallRequestPhase.TCP_CONNECT)
        override fun secureConnectStart(call: Call) = enter(CallRequestPhase.TLS_HANDSHAKE)
        override fun requestHeadersStart(call: Call) = enter(CallRequestPhase.REQUEST_UPLOAD)
        // Once the request is written, the wait is for the server's answer.
        override fun requestBodyEnd(call: Call, byteCount: Long) = enter(CallRequestPhase.RESPONSE_HEADERS)
        override fun responseHeadersStart(call: Call) = enter(CallRequestPhase.RESPONSE_HEADERS)
        override fun responseBodyStart(call: Call) = enter(CallRequestPhase.RESPONSE_BODY)
    }

    private companion object {
        const val MAX_BODY = 64 * 1024
        val json = "application/json; charset=utf-8".toMediaType()
        val fields = listOf("event", "call_id", "installation_id", "issued_at", "expires_at")

        /** One connection pool for every client, so the listener's checks reuse their socket. */
        val http = OkHttpClient.Builder()
            .followRedirects(false)
            .build()
    }
}
