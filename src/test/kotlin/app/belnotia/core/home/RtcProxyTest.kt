/*
 * Runs the tunnel end to end. A local HTTP server plays the PC's API and serves byte ranges of a
 * random file, and an RtcHost fronts that server. An RtcProxy resolves the id "pc" to an RtcLink
 * whose offer goes straight to host.answer, so no signalling service is involved. A ranged GET on
 * the proxy's loopback URL must return exactly the server's bytes. URLs the proxy did not hand
 * out, untunnelled routes and unknown server ids must be refused.
 */
package app.belnotia.core.home

import app.belnotia.home.Tls
import app.belnotia.home.rtc.RtcHost
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import kotlin.random.Random

/** The player's loopback URL reads a PC file through the data channel. */
@Timeout(90)
class RtcProxyTest {
    /**
     * The fixed seed gives the same 300,000 bytes on every run, so a sliced range can be compared
     * against known content.
     */
    private val data = Random(5).nextBytes(300_000)
    private val path = "/belnotia/v1/file/r/a.mkv"

    /**
     * Returns the status, the Content-Range header and the body. For codes of 400 and above it
     * reads errorStream, because HttpURLConnection.inputStream throws there. A null stream yields
     * an empty body.
     */
    private fun get(url: String, range: String? = null): Triple<Int, String?, ByteArray> {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        range?.let { c.setRequestProperty("Range", it) }
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return Triple(c.responseCode, c.getHeaderField("Content-Range"), body)
    }

    @Test
    fun loopbackReadsGoDownTheLink() {
        val api = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8).apply {
            createContext(path) { ex ->
                val m = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "bytes=0-")!!
                val from = m.groupValues[1].toInt()
                // An open or oversized end is clamped to the last byte. For bytes=1000-1999 this
                // gives from 1000 and to 1999, so 1000 bytes are sent with status 206.
                val to = m.groupValues[2].toIntOrNull()?.coerceAtMost(data.size - 1) ?: (data.size - 1)
                ex.responseHeaders.set("Content-Type", "video/x-matroska")
                ex.responseHeaders.set("Content-Range", "bytes $from-$to/${data.size}")
                ex.sendResponseHeaders(206, (to - from + 1).toLong())
                ex.responseBody.use { it.write(data, from, to - from + 1) }
            }
            start()
        }
        val tls = Tls.create("PC")
        val host = RtcHost({ api.address.port }, tls.key, tls.certificate, stun = listOf("stun:127.0.0.1:3478"), paceBytesPerSecond = 50_000_000)
        // Any id other than "pc" resolves to null. The "pc" link pins tls.fingerprint and passes
        // its offer directly to the host in the same process.
        val proxy = RtcProxy({ id -> if (id == "pc") RtcLink("pc", tls.fingerprint, { host.answer(it) }, stun = emptyList()) else null })
        try {
            val (code, range, body) = get(proxy.url("pc", path), "bytes=1000-1999")
            assertEquals(206, code)
            assertEquals("bytes 1000-1999/${data.size}", range)
            assertArrayEquals(data.copyOfRange(1000, 2000), body)
            assertEquals(true, proxy.has("pc"))
            // Only URLs handed out, for tunnelled routes of a known server, are served.
            assertEquals(403, get("http://127.0.0.1:${proxy.port}/00/pc$path").first)
            assertEquals(403, get(proxy.url("pc", "/belnotia/v1/pair")).first)
            // An id the resolver maps to null gives 404, which keeps it apart from the 403
            // returned for refused paths.
            assertEquals(404, get(proxy.url("other", path)).first)
        } finally {
            // Teardown runs in the reverse order of setup.
            proxy.close()
            host.close()
            api.stop(0)
        }
    }
}
