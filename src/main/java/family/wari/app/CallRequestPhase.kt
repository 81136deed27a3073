/*
 * Lists the stages of one Call request, from connection to response body.
 */
package family.wari.app

enum class CallRequestPhase {
    CONNECT_UPLOAD,
    DNS,
    TCP_CONNECT,
    TLS_HANDSHAKE,
    REQUEST_UPLOAD,
    RESPONSE_HEADERS,
    RESPONSE_BODY
}
