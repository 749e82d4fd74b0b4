package app.belnotia.home.rtc

import app.belnotia.core.home.RtcLink
import app.belnotia.core.home.RtcSignaller
import app.belnotia.home.AccountApi
import app.belnotia.home.Tls
import app.belnotia.stubs.account.AccountStub
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/** The PC answering TVs through the stand-in account server, as RtcTestPc.accountE2e does. */
@Timeout(90)
class RtcAnswererTest {
    private val said = CopyOnWriteArrayList<String>()
    private val stub = AccountStub { said.add(it) }.start()
    private val api = AccountApi(listOf("http://127.0.0.1:${stub.port}"))

    // The local API the tunnel reaches.
    private val local = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val b = """{"id":"srv1"}""".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        start()
    }
    private val identity = Tls.create("answerer test")
    private val closing = ArrayList<() -> Unit>()

    @AfterEach
    fun end() { closing.forEach { runCatching { it() } }; local.stop(0); stub.stop() }

    /** Signs in by the printed code; with a server id the token is that PC's. */
    private fun signIn(email: String, server: String?): String {
        assertEquals(200, api.post("/v1/home/signin/start", mapOf("email" to email, "lang" to "es"))?.first)
        val code = said.last { "code for $email" in it }.substringAfterLast(' ')
        val (status, body) = api.post("/v1/home/signin/verify",
            mapOf("email" to email, "code" to code) + (server?.let { mapOf("server" to it) } ?: emptyMap()))!!
        assertEquals(200, status)
        return body!!["token"] as String
    }

    private fun offer(tv: String, server: String, sdp: String) =
        api.post("/v1/home/rtc/offer", mapOf("token" to tv, "server" to server, "offer" to sdp))!!

    private fun until(what: () -> Boolean) {
        val t = System.currentTimeMillis() + 15_000
        while (!what()) { assertTrue(System.currentTimeMillis() < t, "timed out"); Thread.sleep(20) }
    }

    private fun answerer(token: () -> String?): RtcAnswerer {
        val host = RtcHost({ local.address.port }, identity.key, identity.certificate, stun = emptyList())
        return RtcAnswerer(token, api, host).also { closing.add(it::stop); it.start() }
    }

    /** A TV's offer posted to the account reaches the PC, whose answer opens the link to its API. */
    @Test
    fun answersATvOfferThroughTheAccount() {
        val pc = signIn("ana@example.org", "srv1")
        val tv = signIn("ana@example.org", null)
        // Nobody listens yet: the account says so with 409, as AwayFromHome reads it.
        assertEquals(409, offer(tv, "srv1", "v=0").first)
        // A token the account never gave, and a TV of another account.
        assertEquals(401, offer("nope", "srv1", "v=0").first)
        assertEquals(404, offer(signIn("eva@example.org", null), "srv1", "v=0").first)

        val answerer = answerer { pc }
        until { answerer.listening && stub.listening("srv1") }

        val signaller = RtcSignaller { sdp ->
            val (code, o) = offer(tv, "srv1", sdp)
            val session = o?.get("session") as? String ?: throw IOException("offer refused: $code")
            repeat(6) {
                val (c, s) = api.post("/v1/home/rtc/session", mapOf("token" to tv, "session" to session, "wait" to 10))!!
                if (c != 200) throw IOException("session: $c")
                (s?.get("answer") as? String)?.let { return@RtcSignaller it }
            }
            throw IOException("no answer")
        }
        RtcLink("srv1", identity.fingerprint, signaller, stun = emptyList()).use { link ->
            val (status, body) = link.fetch("/belnotia/v1/info", null, null, false).use { r ->
                val buf = ByteArray(4096)
                var n = 0
                while (true) { val k = r.read(buf, n, buf.size - n); if (k < 0) break; n += k }
                r.head.status to String(buf, 0, n)
            }
            assertEquals(200, status)
            assertEquals("""{"id":"srv1"}""", body)
        }
    }

    /** A signed-out token stops the PC listening until a new token comes; stop closes the line. */
    @Test
    fun followsTheToken() {
        val first = signIn("ana@example.org", "srv1")
        val token = AtomicReference<String?>(first)
        val answerer = answerer { token.get() }
        until { answerer.listening }
        // Signing out closes the socket; the account then refuses the token's handshake.
        assertEquals(200, api.post("/v1/home/signout", mapOf("token" to first))?.first)
        until { !answerer.listening && !stub.listening("srv1") }
        Thread.sleep(500)
        assertFalse(answerer.listening)

        token.set(signIn("ana@example.org", "srv1"))
        until { answerer.listening && stub.listening("srv1") }
        answerer.stop()
        until { !stub.listening("srv1") }
    }

    /** The line stays up across pings answered with pongs, and a command gets its ack. */
    @Test
    fun socketPingsAndAcks() {
        val pc = signIn("ana@example.org", "srv1")
        val socket = RtcSocket(api.bases, pingMs = 1_000, pongWaitMs = 500)
        var end: RtcSocket.End? = null
        val t = Thread { end = socket.run(pc) {} }.apply { start() }
        until { socket.open }
        Thread.sleep(3_500)
        assertTrue(socket.open)
        // An answer for a session the account does not know is acknowledged with 404.
        assertEquals(404, socket.request(mapOf("t" to "answer", "session" to "none", "answer" to "v=0")))
        socket.close()
        t.join(5_000)
        assertTrue(end is RtcSocket.End.Closed)
    }
}
