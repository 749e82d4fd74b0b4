package app.belnotia.home.rtc

import app.belnotia.core.home.RtcLink
import app.belnotia.home.Tls
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/** A TV's link reaching the PC's API over the data channel, as away from home. */
@Timeout(90)
class RtcHostTest {
    private val data = Random(3).nextBytes(5_000_000)
    private val path = "/belnotia/v1/file/a.bin"

    private fun api() = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8).apply {
        createContext(path) { ex ->
            val m = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")!!
            val from = m.groupValues[1].toInt()
            val to = m.groupValues[2].toIntOrNull()?.coerceAtMost(data.size - 1) ?: (data.size - 1)
            ex.responseHeaders.set("Content-Range", "bytes $from-$to/${data.size}")
            ex.sendResponseHeaders(206, (to - from + 1).toLong())
            ex.responseBody.use { it.write(data, from, to - from + 1) }
        }
        start()
    }

    @Test
    fun linkReadsOverTheChannelProvesThePcAndResumesAfterADrop() {
        val api = api()
        val tls = Tls.create("PC")
        val host = RtcHost({ api.address.port }, tls.key, tls.certificate, stun = listOf("stun:127.0.0.1:3478"), paceBytesPerSecond = 50_000_000)
        val link = RtcLink("pc", tls.fingerprint, { host.answer(it) }, stun = emptyList())
        try {
            val out = ByteArrayOutputStream()
            link.fetch(path, 1000, null, windowed = true).use { r ->
                val buf = ByteArray(65536)
                var dropped = false
                while (true) {
                    val n = r.read(buf, 0, buf.size)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // The PC drops every caller mid-file: the read goes on over a new connection.
                    if (!dropped && out.size() > 1_000_000) { dropped = true; host.dropPeers() }
                }
            }
            assertEquals("webrtc", link.way)
            assertArrayEquals(data.copyOfRange(1000, data.size), out.toByteArray())

            // A PC that cannot sign with the pinned certificate is not used.
            val wrong = RtcLink("pc", Tls.create("other").fingerprint, { host.answer(it) }, stun = emptyList())
            assertThrows(RtcLink.NotTheRightPc::class.java) { wrong.fetch(path, 0, 10, windowed = true) }
            wrong.close()
        } finally {
            link.close()
            host.close()
            api.stop(0)
        }
    }
}
