/*
 * guarded picks which routes are checked, and allowed applies the rule: a missing Origin passes,
 * opaque origins pass only from other machines, and local sockets need a loopback http origin on
 * our own port.
 */
package app.belnotia.home

import java.util.Locale

/**
 * Decides which `Origin` headers may reach the pairing routes — pure logic,
 * testable without a socket.
 */
internal object PairOrigin {
    /** Routes that the origin check applies to. */
    fun guarded(route: String) = route == "/info" || route == "/pair" || route.startsWith("/pair/")

    /**
     * @param origin   the `Origin` header as it arrived, or null when absent
     * @param fromSelf whether the request came from a socket on this machine
     * @param ownPort  our port; a local origin from another port is not us
     */
    fun allowed(origin: String?, fromSelf: Boolean, ownPort: Int): Boolean {
        if (origin == null) return true // no Origin header
        val o = origin.trim().lowercase(Locale.ROOT)
        // Opaque origins, the literal "null" or a file: page, are refused when the socket is local
        // and accepted otherwise.
        if (o == "null" || o.startsWith("file:")) return !fromSelf
        if (!fromSelf || !o.startsWith("http://")) return false
        val hostPort = o.removePrefix("http://")
        val host = hostPort.substringBeforeLast(':')
        val port = hostPort.substringAfterLast(':', "").toIntOrNull()
        return host in setOf("127.0.0.1", "localhost", "[::1]") && port == ownPort
    }
}
