package app.belnotia.home.rtc

import app.belnotia.core.home.BelnotiaHome
import app.belnotia.core.home.RtcLink
import app.belnotia.core.home.RtcSignaller
import app.belnotia.home.AccountApi
import app.belnotia.stubs.account.AccountStub
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.NetworkInterface
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/**
 * RtcSpike's account modes as a user runs them, each in its own JVM through `main`, against the
 * stand-in account server on the loopback, reading what they print.
 */
@Timeout(150)
class RtcAccountSpikeTest {
    private val said = CopyOnWriteArrayList<String>()
    private val stub = AccountStub { said.add(it) }.start()
    private val url = "http://127.0.0.1:${stub.port}"
    private val api = AccountApi(listOf(url))
    private val dir: Path = Files.createTempDirectory("rtc-account-spike")
    private val running = ArrayList<Process>()

    @AfterEach
    fun end() {
        running.forEach { it.destroy(); it.waitFor(10, TimeUnit.SECONDS) }
        stub.stop()
        dir.toFile().deleteRecursively()
    }

    /** Signs in by the printed code; with a server id the token is that PC's, else a TV's. */
    private fun signIn(server: String?): String {
        assertEquals(200, api.post("/v1/home/signin/start", mapOf("email" to "ana@example.org", "lang" to "es"))?.first)
        val code = said.last { "code for ana@example.org" in it }.substringAfterLast(' ')
        val (status, body) = api.post("/v1/home/signin/verify",
            mapOf("email" to "ana@example.org", "code" to code) + (server?.let { mapOf("server" to it) } ?: emptyMap()))!!
        assertEquals(200, status)
        return body!!["token"] as String
    }

    /** Starts `RtcSpikeKt <args>`; its output goes to [name].out. */
    private fun spike(name: String, vararg args: String): Pair<Process, Path> {
        val out = dir.resolve("$name.out")
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "app.belnotia.home.rtc.RtcSpikeKt", *args)
            .redirectErrorStream(true).redirectOutput(out.toFile()).start()
        running += p
        return p to out
    }

    private fun until(what: () -> Boolean) {
        val t = System.currentTimeMillis() + 60_000
        while (!what()) { assertTrue(System.currentTimeMillis() < t, "timed out"); Thread.sleep(50) }
    }

    @Test
    fun accountModesReadTheFileThroughThePc() {
        // The PCs use the default outside STUN servers: run only where nothing but loopback is up
        // (as root, the test JVM's own network namespace, which the spikes inherit).
        assumeTrue(NetworkInterface.networkInterfaces().allMatch { it.isLoopback || !it.isUp }, "more than loopback is up")
        val film = Files.createDirectories(dir.resolve("films")).resolve("film.mkv")
        val bytes = Random.nextBytes(10_000_000).also { Files.write(film, it) }

        // accounte2e: a PC answering through the account and a TV reading 8 MiB through it.
        val (e2e, log) = spike("e2e", "accounte2e", "--api", url, "--server-id", "srv-e2e",
            "--pc-token", signIn("srv-e2e"), "--tv-token", signIn(null), "--file", "$film")
        val done = e2e.waitFor(90, TimeUnit.SECONDS)
        val text = Files.readString(log)
        assertTrue(done && e2e.exitValue() == 0, text)
        assertTrue("[e2e] /info 200" in text && "identical: true" in text && "RESULT ok" in text, text)

        // accountpc: a PC listening at the account; the TV reaches it with its home URL's pin and token.
        val (pc, out) = spike("pc", "accountpc", "--api", url, "--server-id", "srv-pc", "--pc-token", signIn("srv-pc"),
            "--folder", "${film.parent}", "--address", "127.0.0.1:47474")
        until { "[accountpc] home " in Files.readString(out) || !pc.isAlive }
        until { stub.listening("srv-pc") }
        val printed = Files.readString(out)
        val home = Regex("\\[accountpc] home (\\S+)").find(printed)!!.groupValues[1]
        val root = Regex("\\[accountpc] root (\\S+) = ${Regex.escape("${film.parent}")}").find(printed)!!.groupValues[1]
        assertEquals("srv-pc", BelnotiaHome.serverId(home))
        assertEquals("127.0.0.1:47474", BelnotiaHome.address(home))

        val tv = signIn(null)
        val signaller = RtcSignaller { sdp ->
            val (code, o) = api.post("/v1/home/rtc/offer", mapOf("token" to tv, "server" to "srv-pc", "offer" to sdp))!!
            val session = o?.get("session") as? String ?: throw IOException("offer refused: $code")
            repeat(3) {
                val (c, s) = api.post("/v1/home/rtc/session", mapOf("token" to tv, "session" to session, "wait" to 10))!!
                if (c != 200) throw IOException("session: $c")
                (s?.get("answer") as? String)?.let { return@RtcSignaller it }
            }
            throw IOException("no answer")
        }
        RtcLink("srv-pc", BelnotiaHome.fingerprint(home)!!, signaller, stun = emptyList()).use { link ->
            val got = link.fetch("/belnotia/v1/file/$root/film.mkv?t=${BelnotiaHome.token(home)}", 3_000_000, 4_999_999, true)
                .use { r ->
                    assertEquals(206, r.head.status)
                    val all = ByteArrayOutputStream()
                    val buf = ByteArray(65536)
                    while (true) { val n = r.read(buf, 0, buf.size); if (n < 0) break; all.write(buf, 0, n) }
                    all.toByteArray()
                }
            assertArrayEquals(bytes.copyOfRange(3_000_000, 5_000_000), got)
        }
    }
}
