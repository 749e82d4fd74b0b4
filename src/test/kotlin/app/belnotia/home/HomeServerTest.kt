/*
 * Starts a HomeServer on loopback at port 0 and reads the real port back from server.port. Its
 * state lives in a temp folder with one video folder holding a 1000-byte film and a secret.txt
 * outside it. The Pairing reads its clock from the mutable now field and its fingerprint from fp,
 * and the PcPower executor only records actions. Tests call over HTTP/1.1 both the TV routes under
 * BelnotiaHome.API and the /local page API. They cover pairing and its failures, library caching
 * and gzip, files by range and path containment, and the power switch's busy check. In up() the
 * server is started before setLocal, since the LocalApi reads the port through a lambda.
 */
package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import app.belnotia.core.home.PcState
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import kotlin.random.Random

/** The TV server through its own routes, on loopback, with the local page's API beside it. */
class HomeServerTest {
    @TempDir lateinit var dir: Path
    /**
     * This is the pairing clock; advancing it expires pending requests without waiting.
     */
    private var now = 1_000_000L
    /**
     * The list is thread-safe because the power action may run off the test thread while the test
     * polls it.
     */
    private val ran = CopyOnWriteArrayList<PcState.Action>()
    private lateinit var store: StateStore
    private lateinit var server: HomeServer
    private lateinit var pairing: Pairing
    private lateinit var videos: Path
    /**
     * This is the 64-hex fingerprint Pairing is given; ask() feeds it into the code the TV
     * computes.
     */
    private val fp = "ab".repeat(32)
    private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    @BeforeEach
    fun up() {
        videos = Files.createDirectories(dir.resolve("Vídeos"))
        // Byte i holds i.toByte(), so any range's content is known in advance.
        Files.write(videos.resolve("Película (2020).mkv"), ByteArray(1000) { it.toByte() })
        // This file lies outside the shared folder and is the target of the traversal and symlink
        // requests.
        Files.writeString(dir.resolve("secret.txt"), "no")
        store = StateStore(dir.resolve("state.json"))
        store.update { it.copy(folders = listOf(videos.toString())) }
        // The folder is indexed before the server starts, so /library already lists the film.
        val library = Library(store, "PC").apply { walkAndWait() }
        pairing = Pairing(store, { now }) { fp }
        // The power switch never reaches the system: the executor only records the action.
        val power = PcPower(store, "PC", "0.2.1", executor = { ran.add(it); true },
            actions = PcState.Action.entries.toList(), delayMs = 0L)
        server = HomeServer(store, library, pairing, "PC", "0.2.1", 0, InetAddress.getLoopbackAddress(), power = power)
        server.start()
        server.setLocal(LocalApi(store, library, pairing, "PC", "0.2.1", { server.port }))
    }

    @AfterEach
    fun down() = server.stop()

    private fun call(method: String, path: String, body: String? = null, vararg headers: String): HttpResponse<ByteArray> {
        val b = HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}$path"))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        // Headers come as flat key and value pairs that chunked(2) groups. An odd count would fail
        // the destructuring.
        headers.toList().chunked(2).forEach { (k, v) -> b.header(k, v) }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray())
    }

    private fun api(method: String, route: String, token: String?, body: String? = null, vararg headers: String) =
        call(method, BelnotiaHome.API + route, body, *(token?.let { arrayOf("Authorization", "Bearer $it") } ?: emptyArray()), *headers)

    private fun text(r: HttpResponse<ByteArray>) = String(r.body(), Charsets.UTF_8)
    private fun obj(r: HttpResponse<ByteArray>) = Json.obj(text(r))
    private fun local(action: String, body: String) = call("POST", "/local/$action", body, "X-Belnotia", "1")

    /** A TV's half: commit, reveal; gives the request id and the code the TV shows. */
    private fun ask(device: String): Pair<String, String> {
        // The TV first sends only a commit of a fresh nonce, then reveals the nonce in a second
        // POST. The code mixes fingerprint, serverId, nonce and request id, so each side computes
        // it on its own.
        val nonce = BelnotiaHome.newPairNonce(Random)
        val open = api("POST", "/pair", null, Json.write(mapOf("device" to device, "model" to "test", "commit" to BelnotiaHome.pairCommit(nonce))))
        assertEquals(200, open.statusCode())
        val id = obj(open)["request"] as String
        assertEquals(200, api("POST", "/pair/$id", null, Json.write(mapOf("nonce" to nonce))).statusCode())
        return id to BelnotiaHome.pairCodeFor(fp, store.get().serverId, nonce, id)
    }

    private fun pair(device: String, control: Boolean = false): String {
        val (id, _) = ask(device)
        // Approval goes through the local API with the control flag, and the token can then be
        // fetched once.
        assertEquals(200, local("pair/approve", Json.write(mapOf("request" to id, "control" to control))).statusCode())
        return obj(api("GET", "/pair/$id", null))["token"] as String
    }

    @Test
    fun `a TV pairs by comparing codes and collects its token once`() {
        assertEquals(200, api("GET", "/info", null).statusCode())
        val (id, code) = ask("Salón")
        // 202 means the request is still waiting for approval on the PC.
        assertEquals(202, api("GET", "/pair/$id", null).statusCode())
        // The PC shows the same code the TV computed.
        val pending = obj(call("GET", "/local/status"))["pending"] as List<*>
        assertEquals(code, (pending.single() as Map<*, *>)["code"])
        assertEquals(200, local("pair/approve", """{"request":"$id"}""").statusCode())
        val got = api("GET", "/pair/$id", null)
        assertEquals(200, got.statusCode())
        val token = obj(got)["token"] as String
        assertEquals(token, store.get().tvs.single().token)
        // The token is handed out once, and a second fetch of the request gets 404.
        assertEquals(404, api("GET", "/pair/$id", null).statusCode())
        assertEquals(200, api("GET", "/library", token).statusCode())
        // A well-formed token that no TV holds gets 401.
        assertEquals(401, api("GET", "/library", "f".repeat(64)).statusCode())
        assertEquals(401, api("GET", "/pc", null).statusCode())
    }

    @Test
    fun `denied, expired, wrong nonce and foreign origins get nothing`() {
        val (denied, _) = ask("Cocina")
        assertEquals(200, local("pair/deny", """{"request":"$denied"}""").statusCode())
        assertEquals(403, api("GET", "/pair/$denied", null).statusCode())
        val (late, _) = ask("Dormitorio")
        // Advancing exactly TTL_MS makes the request expired: approval gets 400 and a later fetch
        // 404.
        now += Pairing.TTL_MS
        assertEquals(400, local("pair/approve", """{"request":"$late"}""").statusCode())
        assertEquals(404, api("GET", "/pair/$late", null).statusCode())
        // A nonce that does not match the commit ends the request.
        val open = api("POST", "/pair", null, """{"device":"x","commit":"${BelnotiaHome.pairCommit("0".repeat(32))}"}""")
        val id = obj(open)["request"] as String
        assertEquals(404, api("POST", "/pair/$id", null, """{"nonce":"${"1".repeat(32)}"}""").statusCode())
        assertEquals(404, api("GET", "/pair/$id", null).statusCode())
        // A request carrying a foreign Origin header is refused with 403.
        assertEquals(403, api("POST", "/pair", null, "{}", "Origin", "https://evil.example").statusCode())
        // None of these failed attempts adds a TV to the state.
        assertTrue(store.get().tvs.isEmpty())
    }

    @Test
    fun `the library has an ETag, a 304 and a gzip form`() {
        val token = pair("Salón")
        val r = api("GET", "/library", token)
        assertEquals(200, r.statusCode())
        val etag = r.headers().firstValue("ETag").get()
        assertTrue(text(r).contains("Película"))
        // Sending back the same ETag yields 304 with no body.
        assertEquals(304, api("GET", "/library", token, null, "If-None-Match", etag).statusCode())
        val z = api("GET", "/library", token, null, "Accept-Encoding", "gzip")
        assertEquals("gzip", z.headers().firstValue("Content-Encoding").get())
        // The gzip body must decompress to exactly the plain response.
        assertEquals(text(r), String(GZIPInputStream(z.body().inputStream()).readBytes()))
    }

    @Test
    fun `files are served whole and by range, and nothing outside the folders`() {
        val token = pair("Salón")
        val root = BelnotiaHome.rootId(videos.toString())
        // í, the space and the parentheses are percent-encoded as the TV would send them.
        val path = "/file/$root/Pel%C3%ADcula%20%282020%29.mkv"
        val whole = api("GET", path, token)
        assertEquals(200, whole.statusCode())
        assertEquals(1000, whole.body().size)
        assertEquals("video/x-matroska", whole.headers().firstValue("Content-Type").get())
        val part = api("GET", path, token, null, "Range", "bytes=10-19")
        assertEquals(206, part.statusCode())
        // The range 10-19 is inclusive, so the body holds 10 bytes.
        assertEquals("bytes 10-19/1000", part.headers().firstValue("Content-Range").get())
        assertEquals((10..19).map { it.toByte() }, part.body().toList())
        val past = api("GET", path, token, null, "Range", "bytes=1000-")
        // A start equal to the size is past the end, so the answer is 416 with the total size.
        assertEquals(416, past.statusCode())
        assertEquals("bytes */1000", past.headers().firstValue("Content-Range").get())
        // An encoded .. that climbs out of the root, a symlink inside it pointing outside, and an
        // unknown root id all get 404.
        assertEquals(404, api("GET", "/file/$root/%2E%2E/secret.txt", token).statusCode())
        Files.createSymbolicLink(videos.resolve("link.mkv"), dir.resolve("secret.txt"))
        assertEquals(404, api("GET", "/file/$root/link.mkv", token).statusCode())
        assertEquals(404, api("GET", "/file/zzzzzzzz/secret.txt", token).statusCode())
        // Without ffmpeg, play points at the file itself.
        val play = api("GET", path.replace("/file/", "/play/"), token)
        assertEquals(200, play.statusCode())
        // The answer points at the file route, prefixed by /belnotia/v1.
        assertEquals("/belnotia/v1$path", obj(play)["path"])
    }

    @Test
    fun `the PC status and its power switch`() {
        val plain = pair("Cocina")
        val boss = pair("Salón", control = true)
        assertEquals(store.get().serverId, obj(api("GET", "/pc", plain))["id"])
        // A TV paired without control may read the status but not use the switch.
        assertEquals(403, api("POST", "/pc/power?do=sleep", plain).statusCode())
        // The other TV reads a film: the switch waits for force.
        val film = "/file/${BelnotiaHome.rootId(videos.toString())}/Pel%C3%ADcula%20%282020%29.mkv"
        // Fetching the film marks the plain TV as busy, and the switch then reports it.
        assertEquals(200, api("GET", film, plain).statusCode())
        val busy = api("POST", "/pc/power?do=off", boss)
        // 409 lists the busy TVs, and nothing reaches the executor.
        assertEquals(409, busy.statusCode())
        assertEquals(listOf("Cocina"), obj(busy)["tvs"])
        assertTrue(ran.isEmpty())
        // force=1 overrides the busy check, and the action is accepted with 202.
        assertEquals(202, api("POST", "/pc/power?do=sleep&force=1", boss).statusCode())
        // The loop polls up to 100 × 20 ms = 2 s for the recorded action.
        for (i in 0 until 100) if (ran.isEmpty()) Thread.sleep(20)
        assertEquals(listOf(PcState.Action.SLEEP), ran.toList())
    }
}
