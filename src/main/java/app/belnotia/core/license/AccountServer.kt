/*
 * Classifies a failed HTTP reply as an unreachable account server.
 */
package app.belnotia.core.license

/**
 * Tells whether a failed reply means the account server itself could not be reached.
 */
object AccountServer {
    /** Gateway-range statuses always count; a 500 counts unless its body is a JSON object. */
    fun down(status: Int, body: String?): Boolean = when {
        status == 502 -> true
        status == 503 || status == 504 -> true
        status in 520..530 -> true
        // A 500 with a trimmed body wrapped in braces counts as a server reply. A null or other
        // body counts as down.
        status == 500 -> body?.trim()?.let { it.startsWith("{") && it.endsWith("}") } != true
        else -> false
    }
}
