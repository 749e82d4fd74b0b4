package app.belnotia.home.rtc

import app.belnotia.home.AccountApi
import app.belnotia.home.Tls
import app.belnotia.stubs.account.AccountStub
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/**
 * The PC's line to the stand-in account server: it follows the token and keeps the socket up. A TV's
 * offer answered through the account is AwayLimitTest's first read.
 */
@Timeout(90)
class RtcAnswererTest {
    private val said = CopyOnWriteArrayList<String>()
    private val stub = AccountStub { said.add(it) }.start()
    private val api = AccountApi(listOf("http://127.0.0.1:${stub.port}"))

    private val identity = Tls.create("answerer test")
    private val closing = ArrayList<() -> Unit>()

    @AfterEach
    fun end() { closing.forEach { runCatching { it() } }; stub.stop() }

    /** Signs in by the printed code, as the PC with id [server]. */
    private fun signIn(email: String, server: String): String {
        assertEquals(200, api.post("/v1/home/signin/start", mapOf("email" to email, "lang" to "es"))?.first)
        val code = said.last { "code for $email" in it }.substringAfterLast(' ')
        val (status, body) = api.post("/v1/home/signin/verify",
            mapOf("email" to email, "code" to code, "server" to server))!!
        assertEquals(200, status)
        return body!!["token"] as String
    }

    private fun until(what: () -> Boolean) {
        val t = System.currentTimeMillis() + 15_000
        while (!what()) { assertTrue(System.currentTimeMillis() < t, "timed out"); Thread.sleep(20) }
    }

    // No TV connects here, so the host relays to no API.
    private fun answerer(token: () -> String?): RtcAnswerer {
        val host = RtcHost({ 0 }, identity.key, identity.certificate, stun = emptyList())
        return RtcAnswerer(token, api, host).also { closing.add(it::stop); it.start() }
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
