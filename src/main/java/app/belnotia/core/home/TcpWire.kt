/*
 * Builds and reads what a plain-TCP link exchanges: an SDP attribute line naming an IPv4 endpoint
 * with an optional nonce, a list of candidate ports, and a five-byte frame header. withEndpoint
 * calls strip first, so the SDP it returns carries exactly one such line, and endpoint reads back
 * only the first one it finds. header and parseHeader are inverses for lengths from 0 to
 * MAX_FRAME.
 */
package app.belnotia.core.home

/**
 * Wire pieces of the plain-TCP link: the SDP attribute that carries the TCP
 * endpoint, the ports worth trying, and the length-prefixed framing.
 */
object TcpWire {

    /** The SDP attribute that names the TCP endpoint. */
    const val ATTRIBUTE = "a=x-belnotia-tcp:"

    /** The hello line's tag, a single character. */
    const val HELLO = "T"

    /** The STUN servers, as host:port. */
    val STUN: List<String> = listOf(
        "stun.nextcloud.com:3478",
        "stun.nextcloud.com:443",
        "stun.telnyx.com:3478",
        "stun.files.fm:3478",
        "stun.ipfire.org:3478",
        "stun.freeswitch.org:3478",
    )

    /** Each server's budget, in milliseconds. */
    const val STUN_MS = 1500

    const val STUN_WAIT_MS = 1500L

    /** How many ports after the seen one are tried (see [ports]). */
    const val AHEAD = 32

    const val PC_DELAY_MS = 1300L

    const val TRY_MS = 6_000L

    const val PREFER_MS = 2_500L

    /** The handshake deadline, in milliseconds. */
    const val HANDSHAKE_MS = 5_000

    /** Megabits per second. */
    const val PACE_MBPS = 100

    /** The ceiling on one frame's length (1 MiB). */
    const val MAX_FRAME = 1_048_576

    /** The frame kinds, sent as one byte before the length. */
    const val TEXT = 'T'.code.toByte()
    const val BINARY = 'B'.code.toByte()

    /** A frame header: the kind byte, then the length as four big-endian bytes. */
    fun header(kind: Byte, length: Int): ByteArray {
        require(kind == TEXT || kind == BINARY)
        require(length in 0..MAX_FRAME)
        // Example: length 300 gives the bytes 0, 0, 1, 44 after the kind byte.
        return byteArrayOf(
            kind,
            (length ushr 24).toByte(),
            (length ushr 16).toByte(),
            (length ushr 8).toByte(),
            (length).toByte(),
        )
    }

    /**
     * The header's reading. Short input, unknown kind or over-length → null.
     */
    fun parseHeader(h: ByteArray): Pair<Byte, Int>? {
        if (h.size < 5 || (h[0] != TEXT && h[0] != BINARY)) return null
        // The "and 0xff" masks stop signed bytes from sign-extending; without them a byte of 0x80
        // or more would turn into a negative Int and corrupt the higher bits.
        val length = ((h[1].toInt() and 0xff) shl 24) or
            ((h[2].toInt() and 0xff) shl 16) or
            ((h[3].toInt() and 0xff) shl 8) or
            (h[4].toInt() and 0xff)
        // A top byte of 0x80 or more makes the length negative, and the range check rejects that
        // as well as anything over 1 MiB.
        return if (length in 0..MAX_FRAME) h[0] to length else null
    }

    /**
     * The SDP with any existing endpoint attribute removed and [e]'s line
     * appended, keeping the SDP's line ending.
     */
    fun withEndpoint(sdp: String, e: Endpoint): String {
        // The line ending is detected before stripping, and any CRLF anywhere in the SDP makes the
        // whole result use CRLF.
        val nl = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val s = strip(sdp)
        // Trailing line endings are trimmed so the attribute follows the last line directly, and a
        // single ending is then added after it.
        val body = s.trimEnd('\r', '\n')
        return body + nl + e.line() + nl
    }

    /**
     * What the first endpoint attribute names, or null. The first token is an
     * IPv4 address, the second the port, and the optional third a nonce of
     * 32 hex characters; a third token that isn't one makes the line invalid.
     */
    fun endpoint(sdp: String): Endpoint? {
        sdp.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (!line.startsWith(ATTRIBUTE)) return@forEach
            val f = line.removePrefix(ATTRIBUTE).trim().split(' ').filter { it.isNotEmpty() }
            // Only the first attribute line counts: a malformed one returns null rather than
            // falling through to a later line.
            if (f.size !in 2..3 || !ipv4(f[0])) return null
            val port = f[1].toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            // The nonce is lowercased before the hex check, so uppercase hex is accepted and
            // stored in lowercase.
            val nonce = f.getOrNull(2)?.lowercase()?.takeIf { it.length == 32 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
            if (f.size == 3 && nonce == null) return null
            return Endpoint(f[0], port, nonce)
        }
        return null
    }

    /** The SDP without any endpoint attribute lines. */
    fun strip(sdp: String): String {
        if (!sdp.contains(ATTRIBUTE)) return sdp
        val nl = if (sdp.contains("\r\n")) "\r\n" else "\n"
        return sdp.split(nl).filterNot { it.trim().startsWith(ATTRIBUTE) }.joinToString(nl)
    }

    /**
     * The ports worth trying: the AHEAD ports after the seen one, then the seen
     * port itself last, keeping only valid port numbers.
     */
    fun ports(seen: Int): List<Int> {
        // Example: a seen port of 65530 gives 65531 through 65562 and then 65530, and the filter
        // keeps 65531 through 65535 plus 65530.
        val list = (1..AHEAD).map { seen + it } + seen
        return list.filter { it in 1..65535 }
    }

    data class Endpoint(val ip: String, val port: Int, val nonce: String? = null) {
        fun line(): String = "$ATTRIBUTE$ip $port${nonce?.let { " $it" } ?: ""}"

    }

    private fun ipv4(s: String): Boolean {
        val p = s.split('.')
        return p.size == 4 && p.all {
            // Each part is checked to be digits only and at most three long before toInt, so toInt
            // cannot throw, and leading zeros such as "010" pass.
            it.isNotEmpty() && it.length <= 3 && it.all { c -> c in '0'..'9' } && it.toInt() <= 255
        }
    }
}
