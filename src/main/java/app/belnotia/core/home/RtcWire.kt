/*
 * Defines the text protocol and path policy used over the RTC data channel. Requests travel as `G`
 * lines and reply heads as `H` lines; each kind has a builder and a strict parser that returns
 * null on malformed input. A proof message ties a nonce to the DTLS sha-256 fingerprints that
 * `dtlsFingerprint` extracts from the offer and answer SDPs. Each path is checked by `tunnelled`,
 * then classified by `post`, `quick` and `paceFor`; all of these strip `/belnotia/v1` and the query
 * the same way. `idOf` reads a big-endian id from a byte array and throws if it holds fewer than
 * four bytes.
 */
package app.belnotia.core.home

/**
 * The line protocol spoken between the server and the browser over the RTC data channel, and the
 * [tunnelled] endpoint policy.
 */
object RtcWire {
    /** The data-channel label. */
    const val LABEL = "bhome"

    /** Version string the proof message starts with. */
    const val PROTOCOL = "belnotia-rtc/1"

    /** The chunk ceiling behind one reply slot. */
    const val CHUNK = 64 * 1024

    /** Flow-control window. */
    const val WINDOW = 2 * 1024 * 1024

    /** Chunks pushed into one slot ahead of the page's grant. */
    const val AHEAD = 4

    /** Ceiling in MB/s. */
    const val CAP_MBPS = 15

    /** Default pace in Mbit/s: used for HLS and when a request asks for none. */
    const val PACE_MBPS = 20

    /** Upper bound on the pace a request may ask for. */
    const val PACE_MAX_MBPS = 20

    /** STUN servers handed to the browser's ICE, comma-separated. */
    const val STUN = "stun:stun.cloudflare.com:3478,stun:stun.l.google.com:19302"

    /**
     * The pace in Mbit/s for a request: the default for HLS, otherwise the query's `pace=` value clamped to
     * the allowed range.
     */
    fun paceFor(path: String): Int {
        // Removing the prefix and query leaves the bare route, so `/belnotia/v1/hls/a.m3u8?pace=9`
        // becomes `/hls/a.m3u8` and HLS ignores any `pace=`.
        val route = path.removePrefix("/belnotia/v1").substringBefore('?')
        if (route.startsWith("/hls/")) return PACE_MBPS
        // With no `?` the query is empty and nothing matches; if `pace=` repeats, the first one
        // wins, and a non-numeric value such as `pace=abc` yields null.
        val asked = path.substringAfter('?', "").split('&')
            .firstOrNull { it.startsWith("pace=") }
            ?.removePrefix("pace=")
            ?.toIntOrNull()
        // A missing or unparsable value falls back to PACE_MBPS before the clamp to
        // 1..PACE_MAX_MBPS.
        return (asked ?: PACE_MBPS).coerceIn(1, PACE_MAX_MBPS)
    }

    /** The [STUN] servers as a list. */
    fun stun(): List<String> = STUN.split(',')

    /**
     * The signed message: the protocol version, the lowercased nonce, then the offer's and the answer's
     * fingerprints, one per line.
     */
    fun proofMessage(nonce: String, offerFingerprint: String, answerFingerprint: String): String =
        "$PROTOCOL\n${nonce.lowercase()}\n$offerFingerprint\n$answerFingerprint"

    /**
     * The sha-256 DTLS fingerprint an SDP names, as lowercase hex without colons, or null when there is
     * none. The first valid one counts.
     */
    fun dtlsFingerprint(sdp: String): String? {
        // Lines are scanned in order, and a malformed fingerprint line is skipped rather than
        // ending the search.
        for (raw in sdp.lineSequence()) {
            val line = raw.trim()
            // The attribute name is matched case-insensitively.
            if (!line.startsWith("a=fingerprint:", ignoreCase = true)) continue
            // Text after the first colon, as in `sha-256 AB:CD:…`, splits into the hash name and
            // the rest, so colons inside the hex value stay intact.
            val parts = line.substringAfter(':').trim().split(' ', limit = 2)
            if (parts.size != 2 || !parts[0].equals("sha-256", ignoreCase = true)) continue
            // A sha-256 digest is 32 bytes, so once the colons are removed a valid value is 64 hex
            // characters.
            val hex = parts[1].trim().replace(":", "").lowercase()
            // Length and alphabet, not validity as a fingerprint.
            if (hex.length == 64 && hex.all { it in '0'..'9' || it in 'a'..'f' }) return hex
        }
        // Reached when no line names a well-formed sha-256 fingerprint.
        return null
    }

    /** `G <id> <first> <last> <path>` — the page's request: serve these bytes into reply slot `id`. */
    data class Get(val id: Int, val first: Long?, val last: Long?, val path: String) {
        /** `G <id> <first> <last> <path>`, with `-` standing for an open end. */
        fun line(): String = "G $id ${first ?: "-"} ${last ?: "-"} $path"

        /** The `Range` header this asks for, or null for a whole-resource read. */
        fun range(): String? = when {
            // Both ends open means the whole resource, so no header is sent.
            first == null && last == null -> null
            // Only `last` given gives a suffix range: last 500 produces `bytes=-500`. Otherwise
            // first 100 with no last gives `bytes=100-`, and 0 to 99 gives `bytes=0-99`.
            first == null -> "bytes=-$last"
            else -> "bytes=$first-${last ?: ""}"
        }
    }

    /**
     * `H <id> <status> <length> <total> <type>` — the head of a reply. `-` stands for an absent field;
     * spaces in the type travel as `+`.
     */
    data class Head(
        val id: Int,
        val status: Int,
        val length: Long?,
        val total: Long?,
        val type: String?,
    ) {
        /**
         * Replacing spaces with `+` keeps the line at exactly six space-separated fields, which is
         * what `parseHead` requires.
         */
        fun line(): String = "H $id $status ${length ?: "-"} ${total ?: "-"} ${type?.replace(' ', '+') ?: "-"}"
    }

    /**
     * Parses a request line exactly: five fields, a positive id, and non-negative range ends with
     * `last` not before `first`; null otherwise.
     */
    fun parseGet(line: String): Get? {
        // A limit of 5 leaves everything after the fourth space in the path field.
        val p = line.split(' ', limit = 5)
        if (p.size != 5 || p[0] != "G") return null
        // Ids of zero or below are rejected.
        val id = p[1].toIntOrNull()?.takeIf { it > 0 } ?: return null
        // A `-` means an open end; a negative or non-numeric value rejects the whole line.
        val first = if (p[2] == "-") null else p[2].toLongOrNull()?.takeIf { it >= 0 } ?: return null
        val last = if (p[3] == "-") null else p[3].toLongOrNull()?.takeIf { it >= 0 } ?: return null
        // Equal ends are allowed, so `G 3 7 7 /p` asks for a single byte.
        if (first != null && last != null && last < first) return null
        // For example, `G 3 - 99 /belnotia/v1/info` parses to Get(3, null, 99, "/belnotia/v1/info").
        return Get(id, first, last, p[4])
    }

    /** Parses a head line: exactly six fields; null otherwise. */
    fun parseHead(line: String): Head? {
        // Without a limit, a line with any extra spaces fails the six-field check.
        val p = line.split(' ')
        if (p.size != 6 || p[0] != "H") return null
        val id = p[1].toIntOrNull() ?: return null
        val status = p[2].toIntOrNull() ?: return null
        // An unparsable length or total rejects the line, and `+` in the type turns back into
        // spaces.
        return Head(
            id,
            status,
            if (p[3] == "-") null else p[3].toLongOrNull() ?: return null,
            if (p[4] == "-") null else p[4].toLongOrNull() ?: return null,
            p[5].takeUnless { it == "-" }?.replace('+', ' '),
        )
    }

    /**
     * Whether a path may be served through the tunnel: printable ASCII without URL-unsafe characters,
     * no `..` or backslash in the route, and one of the known routes.
     */
    fun tunnelled(path: String): Boolean {
        // The prefix must include the trailing slash, so `/belnotia/v1` on its own is refused.
        if (!path.startsWith("/belnotia/v1/")) return false
        // This check covers the whole path, query included: spaces, control and non-ASCII
        // characters all fall outside 0x21..0x7E.
        if (path.any { it.code !in 0x21..0x7E || it in "\"<>\\^`{|}" }) return false
        val route = path.removePrefix("/belnotia/v1").substringBefore('?')
        // Any `..` in the route is refused, including one inside a name such as `a..b`.
        if (route.contains("..") || route.contains('\\')) return false
        if (route.any { it.code < 0x21 }) return false
        return route == "/info" || route == "/library" ||
            route.startsWith("/file/") || route.startsWith("/play/") ||
            route.startsWith("/hls/") || route == "/pc" ||
            route == "/pc/power"
    }

    /** Whether the path is the route served as a POST. */
    fun post(path: String): Boolean = path.removePrefix("/belnotia/v1").substringBefore('?') == "/pc/power"

    /**
     * Whether a path is one of the quick routes: the fixed endpoints, HLS playlists and small `/file/`
     * resources.
     */
    fun quick(path: String): Boolean {
        // Only the route is considered; the query is dropped before the extension is read.
        val route = path.removePrefix("/belnotia/v1").substringBefore('?')
        // The extension of the last segment only.
        val ext = route.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        // The fixed endpoints and every `/play/` path count as quick regardless of extension.
        return when {
            route == "/info" || route == "/library" ||
                route.startsWith("/play/") || route == "/pc" || route == "/pc/power" -> true
            // Only playlists count as quick here; other HLS files do not.
            route.startsWith("/hls/") -> ext == "m3u8"
            // `/file/movie.en.srt` gives `srt` and is quick, while a name with no dot gives an
            // empty extension and is not.
            route.startsWith("/file/") -> ext in SMALL_FILES
            else -> false
        }
    }

    /** The id in the first four bytes, big-endian. */
    fun idOf(bytes: ByteArray): Int =
        (bytes[0].toInt() and 0xFF shl 24) or (bytes[1].toInt() and 0xFF shl 16) or
            (bytes[2].toInt() and 0xFF shl 8) or (bytes[3].toInt() and 0xFF)

    /** Extensions of the small `/file/` resources that count as quick. */
    private val SMALL_FILES = setOf("srt", "vtt", "ass", "ssa", "jpg", "jpeg", "png")
}
