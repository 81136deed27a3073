/*
 * Stand-in for the portal's calls API (/api/calls/...), part of PortalStub. Filled in by the
 * background-calls work.
 */
package family.wari.stubs

import com.sun.net.httpserver.HttpExchange

class CallsApi(private val portal: PortalStub) {
    fun handle(exchange: HttpExchange) {
        PortalStub.respond(exchange, 404, "text/plain", "not found".toByteArray())
    }
}
