/*
 * Checks that an RtcLink reaches the PC's HomeServer for the TVs through an RtcHost, with no
 * account server in between. A temporary folder holds a.bin with 5,000,000 seeded random bytes.
 * The state store lists that folder and one TV whose token is the 64-character string also carried
 * in the file path. The link fetches from byte 1000 to the end while the host drops every peer
 * once more than 1,000,000 bytes have arrived, and the bytes must still match. A second link
 * pinned to another certificate must then fail with NotTheRightPc.
 */
package app.belnotia.home.rtc

import app.belnotia.core.home.RtcLink
import app.belnotia.core.home.BelnotiaHome
import app.belnotia.home.HomeServer
import app.belnotia.home.Library
import app.belnotia.home.Pairing
import app.belnotia.home.StateStore
import app.belnotia.home.Tls
import app.belnotia.home.Tv
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.nio.file.Files
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/** A TV's link reaching the PC's server for the TVs over the data channel, as away from home. */
@Timeout(90)
class RtcHostTest {
    private val data = Random(3).nextBytes(5_000_000)
    private val dir = Files.createTempDirectory("rtc-host").also { Files.write(it.resolve("a.bin"), data) }
    private val store = StateStore(Files.createTempDirectory("rtc-state").resolve("state.json")).apply {
        // The TV's token here must equal the t= value in path, or the server refuses the file
        // request.
        update { it.copy(folders = listOf(dir.toString()), tvs = listOf(Tv("Salón", "tv", "a".repeat(64), 0L, 0L))) }
    }
    /**
     * The root id comes from the same folder string the store lists, so the URL names the folder
     * that HomeServer serves.
     */
    private val path = "/belnotia/v1/file/${BelnotiaHome.rootId(dir.toString())}/a.bin?t=${"a".repeat(64)}"

    /** The desktop's own server for the TVs, on loopback. */
    private fun api() = HomeServer(store, Library(store, "PC").also { it.walkAndWait() }, Pairing(store), "PC", "0.2.1", 0,
        InetAddress.getLoopbackAddress()).also { it.start() }

    @Test
    fun linkReadsOverTheChannelProvesThePcAndResumesAfterADrop() {
        val api = api()
        val tls = Tls.create("PC")
        // The host forwards each data-channel request to whatever port the started server got,
        // read through the lambda because the server binds port 0.
        val host = RtcHost({ api.port }, tls.key, tls.certificate, stun = listOf("stun:127.0.0.1:3478"), paceBytesPerSecond = 50_000_000)
        // The signaller hands the offer straight to host.answer and returns its answer, so no
        // account is involved.
        val link = RtcLink("pc", tls.fingerprint, { host.answer(it) }, stun = emptyList())
        try {
            val out = ByteArrayOutputStream()
            // Start 1000 with a null end reads to the end of the file, as the comparison below
            // requires: 4,999,000 bytes.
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
            // The link reports that it went over WebRTC, even though it had to reconnect after the
            // drop.
            assertEquals("webrtc", link.way)
            assertArrayEquals(data.copyOfRange(1000, data.size), out.toByteArray())

            // A PC that cannot sign with the pinned certificate is not used.
            val wrong = RtcLink("pc", Tls.create("other").fingerprint, { host.answer(it) }, stun = emptyList())
            assertThrows(RtcLink.NotTheRightPc::class.java) { wrong.fetch(path, 0, 10, windowed = true) }
            wrong.close()
        } finally {
            // Closing the link, then the host, then the server leaves nothing open, even when an
            // assertion above fails.
            link.close()
            host.close()
            api.stop()
        }
    }
}
