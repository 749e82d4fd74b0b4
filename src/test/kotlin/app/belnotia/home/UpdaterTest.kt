/*
 * Tests the PC self-updater against a loopback HttpServer that serves bytes from a map by path and
 * counts every hit, so a test can tell whether the installer was ever fetched. The first test runs
 * a whole HomeApp with --update-manifest and drives checks through the local page, waiting on log
 * lines or on the saved check time. With no release key in the build, newer releases are refused
 * there. The second builds an Updater directly with a fresh P-256 key, a loopback-only ownUrl and
 * a launch hook that records instead of running. The third seeds update.json with a pending
 * install and checks how settle() judges it.
 */
package app.belnotia.home

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/** The PC program's self-update against a release server on the loopback (an in-test HttpServer). */
class UpdaterTest {
    @TempDir lateinit var dir: Path
    /**
     * Made anew for each test in up(), on a free loopback port.
     */
    private lateinit var web: HttpServer
    /** What the release server hands out, by path, and how often each path was asked for. */
    private val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Per-path counts; merge starts a path at 1 and adds 1 on each later hit.
     */
    private val hits = ConcurrentHashMap<String, Int>()
    /**
     * The installer bytes. Their SHA-256 and length are the defaults in manifest(), so a download
     * matches unless a test changes the size or the hash.
     */
    private val setup = "MZ stand-in installer ".repeat(40).toByteArray()
    /**
     * A getter, because the port is known only after up() has started the server.
     */
    private val base get() = "http://127.0.0.1:${web.address.port}"

    @BeforeEach
    fun up() {
        web = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // One handler for every path. Unknown paths get 404 with no body (length -1), and known
        // ones get 200 with their exact length.
        web.createContext("/") { ex ->
            val p = ex.requestURI.path
            hits.merge(p, 1, Int::plus)
            val b = files[p]
            if (b == null) ex.sendResponseHeaders(404, -1) else { ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.write(b) }
            ex.close()
        }
        web.start()
        // Only the installer is served from the start; each test puts or removes /pc.json itself.
        files["/setup.exe"] = setup
    }

    @AfterEach
    fun down() = web.stop(0)

    /**
     * Lowercase hex SHA-256, 64 characters, the form the manifest's sha256 field carries.
     */
    private fun hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * By default the manifest matches setup exactly. Tests override the version, the installer
     * URL, the hash, the size or the signature to make it wrong.
     */
    private fun manifest(version: String, installer: String = "$base/setup.exe", sha: String = hex(setup),
                         size: Int = setup.size, signature: String? = null) =
        Json.write(mapOf("version" to version, "installer" to installer, "sha256" to sha, "size" to size,
            "minVersion" to "0.1.0", "notes" to mapOf("es" to "Novedades"), "signature" to signature))

    @Test
    fun `the running program checks when asked, refuses what is not signed and settles the last install`() {
        val data = dir.resolve("data")
        val videos = Files.createDirectories(dir.resolve("videos"))
        Files.createDirectories(data)
        // The HomeApp is built but not yet started, so the pending record below can be written
        // before start() reads it.
        val app = HomeApp(data, Options.parse(arrayOf("--headless", "--no-browser", "--no-mdns", "--no-router",
            "--data", data.toString(), "--folder", videos.toString(), "--port", "0", "--update-manifest", "$base/pc.json")))
        // The run before this one launched the installer of this very version.
        UpdateFiles(data).change { it.copy(pending = Pending("0.2.0", "0.2.1", app.store.get().serverId, app.identity.fingerprint, 5L)) }
        // Starting settles the pending install. Since the serverId and fingerprint match, done
        // reports kept true and the record is cleared, as asserted below.
        app.start()
        try {
            val http = HttpClient.newHttpClient()
            // Every local call sends X-Belnotia and must answer 200; the body is shown if it does
            // not.
            fun call(method: String, path: String, body: String = "{}"): String = http.send(
                HttpRequest.newBuilder(URI("http://127.0.0.1:${app.server.port}$path")).header("X-Belnotia", "1")
                    .method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).also { assertEquals(200, it.statusCode(), it.body()) }.body()
            fun update() = Json.obj(call("GET", "/local/status"))["update"] as Map<*, *>
            // Asks the page to check the manifest, waits for the updater's log line (or, with none, for
            // the saved check time to move on), and gives the status.
            fun check(text: String?, line: String?, action: String = "check"): Map<*, *> {
                // A null text removes the manifest, so the server answers 404 for it.
                if (text == null) files.remove("/pc.json") else files["/pc.json"] = text.toByteArray()
                // Counts earlier matches of the line, so a line already in the log from an earlier
                // check does not end the wait at once.
                val before = Log.tail().count { line != null && line in it }
                val at = UpdateFiles(data).read().checkedAt
                call("POST", "/local/update/$action")
                // With no log line expected, the wait ends when checkedAt moves past its old
                // value.
                fun done() = if (line == null) UpdateFiles(data).read().checkedAt > at else Log.tail().count { line in it } > before
                // Up to 5 s in 50 ms steps.
                for (i in 0 until 100) if (!done()) Thread.sleep(50)
                assertTrue(done(), line)
                return update()
            }

            var u = update()
            // "at" holds a time that changes from run to run, so it is left out of the comparison.
            assertEquals(mapOf("from" to "0.2.0", "to" to "0.2.1", "kept" to true), (u["done"] as Map<*, *>).filterKeys { it != "at" })
            assertNull(UpdateFiles(data).read().pending)
            assertEquals(0L, (u["checkedAt"] as Number).toLong())                     // the first own check waits 90 s
            // Not newer: nothing to offer, and nothing to refuse.
            assertEquals("none", check(manifest("0.2.1"), null)["state"])
            // Three bad files, each giving the same log line and the state none: JSON cut off
            // mid-object, an installer on a host the updater does not accept, and a size of 0 with
            // version "0.3".
            for (bad in listOf("""{"version":"0.3.0",""", manifest("0.3.0", installer = "https://elsewhere.example/setup.exe"),
                    manifest("0.3", size = 0)))
                assertEquals("none", check(bad, "pc.json is not a valid release file")["state"])
            // A 404 for pc.json is a read failure, and the state still stays none.
            assertEquals("none", check(null, "pc.json could not be read")["state"])
            // The build carries no release key, so a newer release is refused and nothing is fetched.
            u = check(manifest("0.3.0"), "offers 0.3.0 without a valid signature (this build has no release key): not installed")
            // latest stays null, because a refused offer is not recorded as the latest release.
            assertEquals(listOf("failed", "manifest", null), listOf(u["state"], u["problem"], u["latest"]))
            // A signature of the right length that cannot verify, sent through the install action,
            // is refused the same way as a missing one.
            u = check(manifest("0.3.0", signature = Base64.getEncoder().encodeToString(ByteArray(64) { 1 })),
                "offers 0.3.0 without a valid signature", action = "install")
            assertEquals(listOf("failed", "manifest"), listOf(u["state"], u["problem"]))
            // Not one hit on /setup.exe, and no update folder was made: the refusal comes before
            // any download.
            assertNull(hits["/setup.exe"])
            assertFalse(Files.exists(data.resolve("update")))
            // «Actualizar solo» is kept in update.json.
            assertEquals(false, (Json.obj(call("POST", "/local/update/auto", """{"on":false}"""))["update"] as Map<*, *>)["auto"])
            assertEquals(false, Json.obj(Files.readString(data.resolve("update.json")))["auto"])
            call("POST", "/local/update/auto", """{"on":true}""")
            assertTrue(UpdateFiles(data).read().auto)
        } finally {
            app.stop()
        }
    }

    @Test
    fun `with a release key, a newer release is offered, fetched, checked and launched`() {
        // A fresh P-256 key pair for each run; its public half is the updater's releaseKey below.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // Signs ReleaseSignature.message of the release in P1363 format (fixed-length r and s) and
        // stores it, base64-encoded, in the copy's signature.
        fun signed(r: PcRelease) = r.copy(signature = Base64.getEncoder().encodeToString(
            Signature.getInstance("SHA256withECDSAinP1363Format").run { initSign(keys.private); update(ReleaseSignature.message(r)); sign() }))
        val data = dir.resolve("data")
        val launched = mutableListOf<Pair<Path, List<String>>>()
        val who = Identity("srv", "ab".repeat(32))
        // A null launch falls back to Launch.installer. ownUrl accepts any loopback http URL, so
        // the local installer address is allowed. The identity lambda always gives who.
        fun updater(launch: ((Path, List<String>) -> Boolean)?) = Updater(data, "0.2.1", InstallMode.USER_LOCAL, { who }, { true },
            launch = launch ?: { exe, args -> Launch.installer(InstallMode.USER_LOCAL, exe, args) },
            manifest = "$base/pc.json", ownUrl = { it.startsWith("http://127.0.0.1:") }, releaseKey = keys.public)
        // Records each launch and checks that the file handed over matches the served installer
        // byte for byte.
        val u = updater { exe, args -> launched += exe to args; assertTrue(Files.readAllBytes(exe).contentEquals(setup)); true }

        // The signature is made over the parsed release and then written back into the manifest
        // JSON that is served.
        val good = signed(PcUpdate.parse(manifest("0.3.0"))!!)
        files["/pc.json"] = manifest("0.3.0", signature = good.signature).toByteArray()
        u.check()
        assertEquals(listOf("available", "0.3.0", "Novedades"), u.json().let { listOf(it["state"], it["latest"], (it["notes"] as Map<*, *>)["es"]) })
        val same = signed(PcUpdate.parse(manifest("0.2.1"))!!)
        files["/pc.json"] = manifest("0.2.1", signature = same.signature).toByteArray()
        u.check()
        // The same version as the running one, even when validly signed, gives none and clears
        // latest.
        assertEquals(listOf("none", null), u.json().let { listOf(it["state"], it["latest"]) })

        // A signature over other values is no signature: nothing is fetched.
        u.install(good.copy(size = good.size + 1), asked = true)
        assertEquals("manifest", u.status.problem)
        assertNull(hits["/setup.exe"])
        // Checked after the download, before anything starts; the size before the hash.
        for ((r, why) in listOf(signed(good.copy(size = good.size + 1)) to "size", signed(good.copy(size = good.size - 1)) to "download",
                signed(good.copy(sha256 = "0".repeat(64))) to "sha256")) {
            u.install(r, asked = false)
            assertEquals(listOf("failed", why), listOf(u.status.state, u.status.problem))
            assertFalse(Files.exists(data.resolve("update/BelnotiaEnCasa-Setup-0.3.0.exe")), why)
        }
        // Three failures for 0.3.0, one per loop case; the unsigned refusal above added none.
        assertEquals(3, u.files.read().failures["0.3.0"])
        assertTrue(launched.isEmpty())

        // The good release is downloaded, checked and handed to the launch hook exactly once.
        u.install(good, asked = true)
        val (exe, args) = launched.single()
        assertEquals(data.resolve("update/BelnotiaEnCasa-Setup-0.3.0.exe"), exe)
        // The silent install options for user-local mode, with the setup log kept in the update
        // folder.
        assertEquals(listOf("/VERYSILENT", "/SUPPRESSMSGBOXES", "/NORESTART", "/SP-", "/AUTOUPDATE=user", "/CURRENTUSER",
            "/LOG=${data.resolve("update/setup.log")}"), args)
        assertEquals("installing", u.status.state)
        // The pending record keeps from, to, serverId and fingerprint. at is whatever time was
        // saved.
        assertEquals(Pending("0.2.1", "0.3.0", "srv", who.fingerprint, u.files.read().pending!!.at), u.files.read().pending)

        // The program's own launch starts only Windows installers: here it fails, and nothing stays pending.
        val real = updater(null)
        real.install(good, asked = true)
        // The launch fails with problem start, and no pending record stays behind.
        assertEquals(listOf("failed", "start"), listOf(real.status.state, real.status.problem))
        assertNull(real.files.read().pending)
    }

    @Test
    fun `settle judges the install that ran before this start`() {
        // Writes update.json with one earlier failure for the target and a pending install, then
        // builds an Updater at the given running version with identity srv and runs settle().
        // launch throws, so settling must never launch anything.
        fun settled(version: String, to: String, serverId: String): Updater {
            UpdateFiles(dir).change { UpdateSaved(failures = mapOf(to to 1), pending = Pending("0.2.1", to, serverId, "ab".repeat(32), 5L)) }
            return Updater(dir, version, InstallMode.USER_LOCAL, { Identity("srv", "ab".repeat(32)) }, { true },
                launch = { _, _ -> error("nothing is launched") }).also { it.settle() }
        }
        // Done, but the TVs would see another PC.
        settled("0.3.0", "0.3.0", "other").files.read().let {
            // The target version is running, but the serverId differs, so the install is done with
            // kept false and its failures are cleared.
            assertEquals(Done("0.2.1", "0.3.0", it.done!!.at, false), it.done)
            assertEquals(emptyMap<String, Int>(), it.failures); assertNull(it.pending)
        }
        // Still the old version: the installer failed, and that counts.
        settled("0.2.1", "0.3.0", "srv").let {
            assertEquals(listOf("failed", "install"), listOf(it.status.state, it.status.problem))
            // The failure count for 0.3.0 goes from 1 to 2.
            assertEquals(2, it.files.read().failures["0.3.0"]); assertNull(it.files.read().pending)
        }
        // Already past it: the record is dropped.
        settled("0.4.0", "0.3.0", "srv").let {
            // Running 0.4.0, which is past the target, leaves neither a pending nor a done record.
            assertEquals("none", it.status.state); assertNull(it.files.read().pending); assertNull(it.files.read().done)
        }
    }
}
