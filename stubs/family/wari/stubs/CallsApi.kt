/*
 * Stand-in for the portal's calls API (/api/calls/...), part of PortalStub: it registers devices
 * for the members the stand-in was started with, rings them through /stub/ring, answers the
 * background listener's checks with the live call events, and records declines and revocations.
 * /stub/ring and /stub/end exist only here, so a test or a run can ring a member and end the call.
 */
package family.wari.stubs

import com.sun.net.httpserver.HttpExchange
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class CallsApi(private val portal: PortalStub) {
    private class Device(val userId: Long, val secret: String)
    private class Call(val userId: Long, val issuedAt: Long, val expiresAt: Long, var endedAt: Long = 0)

    private val devices = mutableMapOf<String, Device>()
    private val calls = linkedMapOf<String, Call>()
    private val declinedIds = mutableListOf<String>()

    /** Installation ids currently registered, for tests. */
    val registered: Set<String> get() = synchronized(this) { devices.keys.toSet() }

    /** Call ids declined through /api/calls/decline, in order, for tests. */
    val declined: List<String> get() = synchronized(this) { declinedIds.toList() }

    /**
     * When set, check answers name this installation instead of the asking one: a misaddressed
     * answer, so tests can see the app refuse it.
     */
    @Volatile var addressedTo: String? = null

    /** Rings every device of [userId]: a new call issued now that rings for 30 seconds. */
    fun ring(userId: Long): String = synchronized(this) {
        val id = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val now = now()
        calls[id] = Call(userId, now, now + RING_SECONDS)
        id
    }

    /** Ends [callId]; its call_ended event is listed for a minute. False for an unknown call. */
    fun end(callId: String): Boolean = synchronized(this) {
        val call = calls[callId] ?: return false
        if (call.endedAt == 0L) call.endedAt = now()
        true
    }

    fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") {
            PortalStub.respond(exchange, 405, "text/plain", "POST only".toByteArray())
            return
        }
        val body = try {
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (_: Exception) {
            PortalStub.respond(exchange, 400, "text/plain", "JSON body expected".toByteArray())
            return
        }
        when (exchange.requestURI.path) {
            "/api/calls/devices" -> register(exchange, body)
            "/api/calls/check" -> device(exchange, body)?.let { (id, device) -> check(exchange, id, device) }
            "/api/calls/decline" -> device(exchange, body)?.let { (_, device) -> decline(exchange, device, body) }
            "/api/calls/revoke" -> device(exchange, body)?.let { (id, _) ->
                synchronized(this) { devices.remove(id) }
                PortalStub.respond(exchange, 204, null, null)
            }
            "/stub/ring" -> {
                val userId = body.optString("user_id").toLongOrNull()
                if (userId == null || portal.members.none { it.userId == userId }) {
                    PortalStub.respond(exchange, 404, "text/plain", "no such member".toByteArray())
                } else {
                    PortalStub.json(exchange, 200, JSONObject().put("call_id", ring(userId)).toString())
                }
            }
            "/stub/end" -> PortalStub.respond(exchange, if (end(body.optString("call_id"))) 204 else 404, null, null)
            else -> PortalStub.respond(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun register(exchange: HttpExchange, body: JSONObject) {
        val member = portal.member(exchange)
        val id = body.optString("installation_id")
        val secret = body.optString("secret")
        if (member == null || body.optString("token") != member.pageToken) {
            PortalStub.respond(exchange, 401, "text/plain", "sign in".toByteArray())
            return
        }
        if (!idPattern.matches(id) || !secretPattern.matches(secret)) {
            PortalStub.respond(exchange, 400, "text/plain", "bad device".toByteArray())
            return
        }
        synchronized(this) { devices[id] = Device(member.userId, secret) }
        val expiresAt = now() + DEVICE_SECONDS
        PortalStub.json(exchange, 200, JSONObject()
            .put("user_id", member.userId.toString())
            .put("expires_at", expiresAt.toString())
            .toString())
    }

    /** The registered device the body names with its secret, or null after answering 401. */
    private fun device(exchange: HttpExchange, body: JSONObject): Pair<String, Device>? {
        val id = body.optString("installation_id")
        val device = synchronized(this) { devices[id] }
        if (device == null || device.secret != body.optString("secret")) {
            PortalStub.respond(exchange, 401, "text/plain", "unknown device".toByteArray())
            return null
        }
        return id to device
    }

    private fun check(exchange: HttpExchange, installationId: String, device: Device) {
        val now = now()
        val events = JSONArray()
        synchronized(this) {
            calls.entries.removeAll { (_, call) -> call.endedAt == 0L && call.expiresAt <= now - ENDED_SECONDS }
            calls.entries.removeAll { (_, call) -> call.endedAt != 0L && call.endedAt + ENDED_SECONDS <= now }
            for ((id, call) in calls) {
                if (call.userId != device.userId) continue
                val event = when {
                    call.endedAt != 0L -> JSONObject().put("event", "call_ended")
                        .put("issued_at", call.endedAt.toString())
                        .put("expires_at", (call.endedAt + ENDED_LIFETIME_SECONDS).toString())
                    call.expiresAt > now -> JSONObject().put("event", "incoming_call")
                        .put("issued_at", call.issuedAt.toString())
                        .put("expires_at", call.expiresAt.toString())
                    else -> continue
                }
                events.put(event.put("call_id", id).put("installation_id", addressedTo ?: installationId))
            }
        }
        PortalStub.json(exchange, 200, JSONObject().put("events", events).toString())
    }

    private fun decline(exchange: HttpExchange, device: Device, body: JSONObject) {
        val callId = body.optString("call_id")
        val known = synchronized(this) {
            val call = calls[callId]?.takeIf { it.userId == device.userId }
            if (call != null) {
                declinedIds += callId
                if (call.endedAt == 0L) call.endedAt = now()
            }
            call != null
        }
        PortalStub.respond(exchange, if (known) 204 else 404, null, null)
    }

    private companion object {
        const val RING_SECONDS = 30L
        const val ENDED_SECONDS = 60L
        /** An ended event lives as long as the app accepts (CallPushMessage.MAX_LIFETIME_SECONDS). */
        const val ENDED_LIFETIME_SECONDS = 45L
        const val DEVICE_SECONDS = 30L * 24 * 3600
        val idPattern = Regex("[a-f0-9]{32}")
        val secretPattern = Regex("[a-f0-9]{64}")
        val random = SecureRandom()

        fun now() = System.currentTimeMillis() / 1_000
    }
}
