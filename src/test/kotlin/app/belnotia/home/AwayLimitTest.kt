package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import app.belnotia.core.home.PcState
import app.belnotia.core.home.RtcLink
import app.belnotia.core.home.RtcSignaller
import app.belnotia.home.rtc.RtcAnswerer
import app.belnotia.home.rtc.RtcHost
import app.belnotia.stubs.account.AccountStub
import java.io.IOException
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/**
 * TVs away from home reach the PC through the account (the TV's offer, RtcAnswerer's answer), which
 * also sets how many may watch at once: one beyond it is refused with away_full.
 */
@Timeout(90)
class AwayLimitTest {
    private val said = CopyOnWriteArrayList<String>()
    private val stub = AccountStub(awayMax = 1) { said.add(it) }.start()
    private val api = AccountApi(listOf("http://127.0.0.1:${stub.port}"))
    private val dir = Files.createTempDirectory("away")
    private val film = Random(3).nextBytes(300_000).also { Files.write(dir.resolve("film.mkv"), it) }
    private val store = StateStore(Files.createTempDirectory("away-state").resolve("state.json"))
    private val closing = ArrayList<() -> Unit>()

    private object NoRouter : Reach {
        override fun refresh(port: Int) = Router.Result(emptyList(), null, false, null, emptyList(), null, null)
        override fun release(port: Int) {}
    }

    @AfterEach
    fun end() { closing.reversed().forEach { runCatching { it() } }; stub.stop() }

    private fun code(email: String) = said.last { "code for $email" in it }.substringAfterLast(' ')

    private fun until(what: () -> Boolean) {
        val t = System.currentTimeMillis() + 15_000
        while (!what()) { assertTrue(System.currentTimeMillis() < t, "timed out"); Thread.sleep(20) }
    }

    @Test
    fun secondTvAwayIsRefused() {
        store.update { it.copy(folders = listOf(dir.toString()), tvs = listOf(
            Tv("Salón", "tv", "a".repeat(64), 0L, 0L), Tv("Cocina", "tv", "b".repeat(64), 0L, 0L))) }
        val library = Library(store, "PC").also { it.walkAndWait() }
        val identity = Tls.create("away test")
        lateinit var remote: Remote
        val power = PcPower(store, "PC", "0.2.1", awayMax = { remote.awayMax })
        val server = HomeServer(store, library, Pairing(store), "PC", "0.2.1", 0, InetAddress.getLoopbackAddress(), power = power)
        server.start()
        closing.add(server::stop)
        val host = RtcHost({ server.port }, identity.key, identity.certificate, stun = emptyList())
        val answerer = RtcAnswerer({ store.get().account?.token }, api, host)
        remote = Remote(store, api, NoRouter, "PC", identity.fingerprint, { 0 }) { answerer.listening }
        remote.start(); answerer.start()
        closing.add(remote::stop); closing.add(answerer::stop)

        // The PC is linked from its page; the account's limit arrives with the announce.
        assertEquals(200, remote.signInStart("ana@example.org", "es"))
        assertEquals(200, remote.signInVerify("ana@example.org", code("ana@example.org")))
        until { remote.awayMax == 1 && answerer.listening }

        // A device of the same account, as the TV signs in.
        api.post("/v1/home/signin/start", mapOf("email" to "ana@example.org"))
        val tv = api.post("/v1/home/signin/verify", mapOf("email" to "ana@example.org", "code" to code("ana@example.org")))!!
            .second!!["token"] as String
        val serverId = store.get().serverId
        fun link() = RtcLink(serverId, identity.fingerprint, RtcSignaller { sdp ->
            val (c, o) = api.post("/v1/home/rtc/offer", mapOf("token" to tv, "server" to serverId, "offer" to sdp))!!
            val session = o?.get("session") as? String ?: throw IOException("offer: $c")
            repeat(6) {
                (api.post("/v1/home/rtc/session", mapOf("token" to tv, "session" to session, "wait" to 10))!!
                    .second?.get("answer") as? String)?.let { return@RtcSignaller it }
            }
            throw IOException("no answer")
        }, stun = emptyList()).also { l -> closing.add { l.close() } }

        fun read(link: RtcLink, token: String): Pair<Int, ByteArray> =
            link.fetch("/belnotia/v1/file/${BelnotiaHome.rootId(dir.toString())}/film.mkv?t=$token", null, null, false).use { r ->
                val out = java.io.ByteArrayOutputStream()
                val buf = ByteArray(65536)
                while (true) { val n = r.read(buf, 0, buf.size); if (n < 0) break; out.write(buf, 0, n) }
                r.head.status to out.toByteArray()
            }

        val (first, bytes) = read(link(), "a".repeat(64))
        assertEquals(200, first)
        assertArrayEquals(film, bytes)
        // The first TV still counts as watching: the second one is over the account's limit.
        val (second, body) = read(link(), "b".repeat(64))
        assertEquals(429, second)
        assertEquals(1 to listOf("Salón"), PcState.awayFull(String(body)))
    }
}
