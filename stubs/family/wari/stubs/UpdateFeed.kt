/*
 * Stand-in for the update server (https://updates.example:8443), part of PortalStub. Filled in by
 * the app-update work.
 */
package family.wari.stubs

import com.sun.net.httpserver.HttpExchange

class UpdateFeed {
    fun handle(exchange: HttpExchange) {
        PortalStub.respond(exchange, 404, "text/plain", "not found".toByteArray())
    }
}
