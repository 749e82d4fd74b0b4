/*
 * Serves loopback HTTP reads by relaying each one over a cached per-server link. The accept thread
 * passes each socket to the daemon pool. There, serve parses the head with readHead, checks the
 * token and the route, gets a link through link, and streams the response back with copy. The
 * links map is shared by serve, drop, the sweep thread and close. Entries are removed only with
 * remove(id, link), so an entry goes only if it still maps to that same link. close sets the flag
 * that ends both background loops.
 */
package app.belnotia.core.home

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * A loopback HTTP endpoint in front of the server's tunnelled API.
 *
 * It speaks HTTP/1.1 on 127.0.0.1 and forwards each request down this
 * server's WebRTC [link]. Every request must carry a random path token, so
 * only URLs handed out by [url] are served.
 *
 * Links are kept open between requests and closed once they have been
 * unused for [IDLE_MS] and carry no request.
 */
class RtcProxy(
    private val linkFor: (serverId: String) -> RtcLink?,
    private val log: (String) -> Unit = {},
) : Closeable {
    // Sixteen random bytes written as 32 lowercase hex characters; the first path segment of every
    // request must equal this exactly.
    private val token = ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    private val server = ServerSocket(
        0,
        50,
        InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)),
    )

    /** One link per server, so a tab does not multiply handshakes. */
    private val links = ConcurrentHashMap<String, RtcLink>()
    // A cached pool adds a thread for each concurrent request; the threads are daemons, so they
    // never keep the JVM alive.
    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "rtc-proxy").apply { isDaemon = true }
    }

    // Volatile, so the accept and sweep loops see the write made in close().
    @Volatile private var closed = false

    // Runs after the field initialisers, so the socket already exists and starts serving before
    // the constructor returns.
    init {
        Thread({ accept() }, "rtc-proxy-accept").apply { isDaemon = true }.start()
        Thread({ sweep() }, "rtc-proxy-sweep").apply { isDaemon = true }.start()
    }

    val port: Int get() = server.localPort

    /** The loopback URL for [apiPath] on the server [serverId]. */
    fun url(serverId: String, apiPath: String): String =
        "http://127.0.0.1:$port/$token/$serverId$apiPath"

    /** Whether a live link is up for this server, without building one. */
    fun has(serverId: String): Boolean = links[serverId]?.let { !it.isClosed } ?: false

    /** A link that is already open, or a fresh one if there is none. */
    fun link(serverId: String): RtcLink? {
        // Lock-free fast path; a cached link that has closed falls through and is dialled again.
        links[serverId]?.let { if (!it.isClosed) return it }
        // Two racing loads must not each dial.
        synchronized(links) {
            // Checked again under the lock because another thread may have stored a link in
            // between. A null from linkFor is not cached, so the next call tries again.
            links[serverId]?.let { if (!it.isClosed) return it }
            return linkFor(serverId)?.also { links[serverId] = it }
        }
    }

    /** Drop a single server's link, unless it is busy. */
    fun drop(serverId: String): Boolean {
        val link = links[serverId] ?: return false
        // Never reap a link that is still carrying a request.
        if (link.busy) return false
        // Removes the entry only if it still maps to this link, so a newer link stored by link()
        // in the meantime is kept.
        if (!links.remove(serverId, link)) return false
        link.close()
        return true
    }

    private fun accept() {
        while (!closed) {
            // An IOException from accept, including the one raised when close() shuts the socket,
            // ends the loop.
            val s = try {
                server.accept()
            } catch (_: IOException) {
                return
            }
            // use closes the socket once serve returns or throws.
            pool.execute { s.use { serve(it) } }
        }
    }

    /** Close links that have been unused for [IDLE_MS] and are not busy. */
    private fun sweep() {
        while (!closed) {
            try {
                Thread.sleep(SWEEP_MS)
            } catch (_: InterruptedException) {
                return
            }
            // For example, a link last used at 0 ms becomes eligible after 180,000 ms and is
            // closed by the sweep that follows.
            val now = System.currentTimeMillis()
            for ((id, link) in links.entries.filter { now - it.value.lastUsed > IDLE_MS && !it.value.busy }) {
                // Skips any entry that was replaced or removed after the filter took its snapshot.
                if (links.remove(id, link)) {
                    link.close()
                    log("rtc: link to $id closed, unused")
                }
            }
        }
    }

    private fun serve(s: Socket) {
        // A client that stays silent for 30 s makes a blocking read throw, and the socket is then
        // closed.
        s.soTimeout = 30_000
        val input = BufferedInputStream(s.getInputStream())
        val out = s.getOutputStream()

        // A head that is malformed, oversized or truncated is dropped with no reply.
        val request = readHead(input) ?: return
        val parts0 = request.first.split(' ')
        if (parts0.size < 2) return
        val (method, target) = parts0
        if (method != "GET" && method != "HEAD") {
            // Only reads are proxied.
            return status(out, 405)
        }
        // limit = 3 keeps the rest of the path whole: "/t/s1/belnotia/v1/x?y=1" splits into [t, s1,
        // belnotia/v1/x?y=1], so apiPath keeps its query.
        val route = target.removePrefix("/").split('/', limit = 3)
        if (route.size < 3 || route[0] != token) return status(out, 403)
        val serverId = route[1]
        val apiPath = "/" + route[2]

        // Refuse paths that are not tunnelled before opening a channel.
        if (!RtcWire.tunnelled(apiPath)) return status(out, 403)

        // A server id for which linkFor gives no link is answered with 404.
        val link = link(serverId) ?: return status(out, 404)
        // Both bounds are null when the header is missing or is not a single forward range.
        val (from, to) = range(request.second["range"])

        // `/file/` requests are fetched windowed and advertise byte ranges.
        val windowed = apiPath.startsWith("/belnotia/v1/file/")
        val response = try {
            link.fetch(apiPath, from, to, windowed = windowed)
        } catch (e: IOException) {
            log("rtc: ${apiPath.substringBefore('?')}: ${e.message}")
            return status(out, 502)
        }

        response.use { r ->
            val head = r.head
            val sb = StringBuilder()
            sb.append("HTTP/1.1 ${head.status} ${reason(head.status)}\r\n")
            head.type?.let { sb.append("Content-Type: $it\r\n") }
            head.length?.let { sb.append("Content-Length: $it\r\n") }
            // A player seeks by these, and without them it cannot.
            if (head.status == 206 && head.length != null) {
                val start = from ?: 0L
                // The range is inclusive: a start of 100 with a length of 50 gives "bytes
                // 100-149/total", and an unknown total is sent as *.
                sb.append("Content-Range: bytes $start-${start + head.length - 1}/${head.total ?: "*"}\r\n")
            }
            if (head.status == 416 && head.total != null) {
                sb.append("Content-Range: bytes */${head.total}\r\n")
            }
            if (windowed) sb.append("Accept-Ranges: bytes\r\n")
            sb.append("Connection: close\r\n\r\n")
            out.write(sb.toString().encodeToByteArray())
            // A HEAD request gets the same headers, Content-Length included, but no body.
            if (method == "HEAD") return@use
            copy(r, out)
        }
    }

    private fun copy(r: RtcLink.Response, out: OutputStream) {
        val buf = ByteArray(64 * 1024)
        try {
            while (true) {
                val n = r.read(buf, 0, buf.size)
                if (n < 0) break
                out.write(buf, 0, n)
            }
            out.flush()
        } catch (_: IOException) {
            // The client went away; nothing to do.
        }
    }

    override fun close() {
        closed = true
        // Closing the server socket unblocks accept() in the accept thread.
        runCatching { server.close() }
        links.values.forEach { it.close() }
        links.clear()
        // The sweep thread notices closed only when it next wakes from its sleep.
        pool.shutdownNow()
    }

    companion object {
        /** How long a link may sit unused before the sweep closes it. */
        const val IDLE_MS = 180_000L

        /**
         * Because of this interval, a link can outlive its last use by up to IDLE_MS + SWEEP_MS.
         */
        private const val SWEEP_MS = 30_000L

        /** Read the request line and headers. `null` on malformed input. */
        internal fun readHead(input: InputStream): Pair<String, Map<String, String>>? {
            val lines = ArrayList<String>()
            val sb = StringBuilder()
            // Counts every byte, line endings included, so a head longer than 16,384 bytes is
            // rejected.
            var total = 0
            while (true) {
                val c = input.read()
                if (c < 0) return null
                total++
                if (total > 16_384) return null
                if (c == '\n'.code) {
                    // Accepts both CRLF and a bare LF; the first blank line ends the head.
                    val line = sb.toString().trimEnd('\r').also { sb.clear() }
                    if (line.isEmpty()) break
                    lines.add(line)
                } else {
                    // Each byte becomes one char, so bytes above 127 are read as Latin-1.
                    sb.append(c.toChar())
                }
            }
            if (lines.isEmpty()) return null
            val headers = lines.drop(1).mapNotNull { h ->
                val i = h.indexOf(':')
                // Header names are lowercased so that "range" matches any casing. Lines without a
                // colon are skipped, and a repeated header keeps its last value.
                if (i > 0) h.substring(0, i).trim().lowercase() to h.substring(i + 1).trim() else null
            }.toMap()
            return lines[0] to headers
        }

        /** Parse `Range: bytes=a-b`. Anything else fetches whole. */
        internal fun range(header: String?): Pair<Long?, Long?> {
            if (header == null) return null to null
            val r = header.trim().removePrefix("bytes=")
            // Lists of ranges and suffix forms such as "-500" fall back to fetching the whole
            // resource.
            if (r.contains(',') || r.startsWith("-")) return null to null
            val from = r.substringBefore('-').trim().toLongOrNull() ?: return null to null
            // "bytes=100-" gives (100, null), "bytes=100-199" gives (100, 199), and
            // "bytes=200-100" gives (null, null).
            val to = r.substringAfter('-').trim().let { if (it.isEmpty()) null else it.toLongOrNull() }
            if (to != null && to < from) return null to null
            return from to to
        }

        private fun status(out: OutputStream, code: Int) {
            runCatching {
                out.write("HTTP/1.1 $code ${reason(code)}\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".encodeToByteArray())
            }
        }

        private fun reason(code: Int) = when (code) {
            200 -> "OK"
            206 -> "Partial Content"
            403 -> "Forbidden"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            416 -> "Range Not Satisfiable"
            502 -> "Bad Gateway"
            503 -> "Service Unavailable"
            else -> "Status"
        }
    }
}
