package app.belnotia.home

import app.belnotia.stubs.account.AccountStub
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/** The PC's link with the account, against the stand-in account server on the loopback. */
@Timeout(60)
class RemoteTest {
    private val said = CopyOnWriteArrayList<String>()
    private val stub = AccountStub(awayMax = 1) { said.add(it) }.start()
    private val api = AccountApi(listOf("http://127.0.0.1:${stub.port}"))
    private val store = StateStore(Files.createTempDirectory("remote").resolve("state.json"))

    /** A reach that touches no router: fixed endpoints, and counts of its calls. */
    private class FakeReach : Reach {
        @Volatile var refreshed = 0
        @Volatile var released = 0
        override fun refresh(port: Int): Router.Result {
            refreshed++
            return Router.Result(listOf("[2001:db8::7]:$port"), null, false, null, listOf("[2001:db8::7]:$port"), null, null)
        }
        override fun release(port: Int) { released++ }
    }

    private val reach = FakeReach()
    private val remote = Remote(store, api, reach, "Salón", "ab".repeat(32), { 47475 }) { false }

    private val closing = ArrayList<() -> Unit>()

    @AfterEach
    fun end() { closing.forEach { it() }; remote.stop(); stub.stop() }

    private fun code(email: String) = said.last { "code for $email" in it }.substringAfterLast(' ')

    private fun until(what: () -> Boolean) {
        val t = System.currentTimeMillis() + 10_000
        while (!what()) { assertTrue(System.currentTimeMillis() < t, "timed out"); Thread.sleep(20) }
    }

    private fun page(remote: Remote): (String, String) -> Pair<Int, Map<String, Any?>> {
        val library = Library(store, "Salón")
        val server = HomeServer(store, library, Pairing(store), "Salón", "0.2.1", 0, InetAddress.getLoopbackAddress())
        server.start()
        server.setLocal(LocalApi(store, library, Pairing(store), "Salón", "0.2.1", { server.port }, remote = remote))
        closing.add(server::stop)
        return { action, body ->
            val c = URI("http://127.0.0.1:${server.port}/local/$action").toURL().openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("X-Belnotia", "1")
            c.outputStream.use { it.write(body.toByteArray()) }
            val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).use { String(it.readBytes()) }
            c.responseCode to Json.obj(text)
        }
    }

    /** From the page: sign-in by code links the PC, its presence reaches the account, check and sign-out work. */
    @Test
    fun linksFromThePage() {
        remote.start()
        val post = page(remote)
        assertEquals(200, post("remote/start", """{"email":"Ana@Example.org","lang":"es"}""").first)
        // A wrong code is refused, with the account's status, and links nothing.
        assertEquals(400 to mapOf("error" to "account", "status" to 403L),
            post("remote/verify", """{"email":"ana@example.org","code":"000000x"}""").let { it.first to it.second })
        assertNull(store.get().account)

        val (ok, status) = post("remote/verify", """{"email":"ana@example.org","code":"${code("ana@example.org")}"}""")
        assertEquals(200, ok)
        assertEquals(true, (status["remote"] as Map<*, *>)["linked"])
        // Linking announces at once, without waiting for the period.
        until { stub.presence(store.get().serverId) != null }
        val p = stub.presence(store.get().serverId)!!
        assertEquals("Salón", p.name)
        assertEquals(listOf("[2001:db8::7]:47475"), p.endpoints)
        assertEquals("ab".repeat(32), p.fingerprint)
        // The account's away limit replaces the default.
        until { remote.awayMax == 1 }

        // A check from the page refreshes the reach and announces again.
        val before = reach.refreshed
        assertEquals(200, post("remote/check", "{}").first)
        until { reach.refreshed > before }

        val (off, after) = post("remote/off", "{}")
        assertEquals(200, off)
        assertEquals(false, (after["remote"] as Map<*, *>)["linked"])
        assertNull(store.get().account)
        assertTrue(reach.released > 0)
        assertNull(stub.presence(store.get().serverId))
        assertEquals(3, remote.awayMax)
    }

    /** The account forgetting the PC's token unlinks it on the next check; no account server gives 0. */
    @Test
    fun refusedTokenUnlinksAndNoServerGivesZero() {
        remote.start()
        remote.signInStart("ana@example.org", "es")
        assertEquals(200, remote.signInVerify("ana@example.org", code("ana@example.org")))
        val token = store.get().account!!.token
        until { stub.presence(store.get().serverId) != null }
        // Signed out elsewhere: the account no longer knows the token.
        assertEquals(200, api.post("/v1/home/signout", mapOf("token" to token))?.first)
        remote.poke()
        until { store.get().account == null }
        assertTrue(reach.released > 0)

        val none = Remote(store, AccountApi(emptyList()), FakeReach(), "Salón", "ab", { 1 }) { false }
        assertEquals(0, none.signInStart("ana@example.org", "es"))
        assertEquals(0, none.signInVerify("ana@example.org", "123456"))
        assertFalse(none.json()["available"] as Boolean)
        assertNotNull(none.json()["awayMax"])
    }
}
