/*
 * Drives the program in its own JVM over HTTP, as a paired TV does, and also tests the Transcoder
 * class directly. up() makes two short films with ffmpeg: H.264/AAC, which is sent as it is, and
 * MPEG-2/MP2, which goes through HLS. It then starts one program, reads its port from the port
 * file and pairs a TV for a token, and the tests share that port, root id and token. Another
 * program, with an empty PATH and a missing ffmpeg hint, shows the fallback. Each started process
 * is kept so that down() can stop it.
 */
package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import app.belnotia.core.home.HlsLadder
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * /play and /hls through the program in its own JVM, as a paired TV sees them, and the transcoder's
 * sessions. Needs Debian's ffmpeg (ffmpeg and ffprobe on the PATH; see .ci/packages).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TranscodeTest {
    private lateinit var dir: Path
    private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    /**
     * FfTools.find(null) searches without a hint. A null result fails the whole class when the
     * instance is built, before any test runs.
     */
    private val tools = FfTools.find(null) ?: error("ffmpeg/ffprobe are not on the PATH")
    /**
     * Every process that program() starts, including the second one from the no-ffmpeg test, so
     * that down() can end them all.
     */
    private val programs = mutableListOf<Process>()
    private lateinit var videos: Path
    /**
     * rootId of the videos folder: the path segment that follows play, file and hls in every
     * request below.
     */
    private lateinit var root: String
    private var port = 0
    private lateinit var token: String

    /** A small test film: [seconds] of 160x120 at 25 fps with a tone. */
    private fun make(name: String, seconds: Int, vararg codec: String): Path {
        val out = videos.resolve(name)
        // Two lavfi inputs, a synthetic picture and a sine tone of the same length. The codec
        // options pick the output codecs, and -y overwrites. The first item of Ff.run's result is
        // checked as the exit code, so a null result (for example after the 60 s timeout) also
        // fails the assertion.
        val r = Ff.run(listOf(tools.ffmpeg.toString(), "-hide_banner", "-nostdin", "-v", "error",
            "-f", "lavfi", "-i", "testsrc=d=$seconds:s=160x120:r=25", "-f", "lavfi", "-i", "sine=d=$seconds",
            *codec, "-y", out.toString()), timeoutMs = 60_000)
        assertEquals(0, r?.first, "ffmpeg made $name")
        return out
    }

    /** Starts MainKt on [data] with the given PATH and extra options; gives its HTTP port. */
    private fun program(data: Path, path: String, vararg extra: String): Int {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // --port 0 lets the program take a free port. --data keeps each program's files apart, and
        // each program's output goes to <data name>.out so that a failed start can show it.
        val pb = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "app.belnotia.home.MainKt",
            "--headless", "--no-browser", "--no-mdns", "--no-update", "--no-router",
            "--data", data.toString(), "--folder", videos.toString(), "--port", "0", *extra)
            .redirectErrorStream(true).redirectOutput(dir.resolve("${data.fileName}.out").toFile())
        // PATH is replaced, not extended, so the test alone decides where an ffmpeg could be
        // found.
        pb.environment()["PATH"] = path
        val p = pb.start().also { programs += it }
        val portFile = data.resolve("port")
        // Polls every 100 ms for up to 30 s and stops early if the process dies. The port file is
        // the only way the chosen port is learned.
        for (i in 0 until 300) if (!Files.exists(portFile) && p.isAlive) Thread.sleep(100)
        assertTrue(Files.exists(portFile), Files.readString(dir.resolve("${data.fileName}.out")))
        return Files.readString(portFile).trim().toInt()
    }

    private fun call(port: Int, method: String, path: String, body: String? = null, vararg headers: String): HttpResponse<ByteArray> {
        val b = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        // Headers come as name, value pairs, so ("Range", "bytes=188-375") becomes one header.
        // They must come in even numbers, because an odd last chunk has no second item to
        // destructure.
        headers.toList().chunked(2).forEach { (k, v) -> b.header(k, v) }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray())
    }

    private fun get(path: String, vararg headers: String) = call(port, "GET", path, null, *headers)
    private fun obj(r: HttpResponse<ByteArray>) = Json.obj(String(r.body(), Charsets.UTF_8))

    /** Pairs a TV through the API: ask, reveal, approve on the local page, collect the token. */
    private fun pair(port: Int): String {
        val api = BelnotiaHome.API
        val nonce = BelnotiaHome.newPairNonce(Random)
        // The first call sends only the commitment to the nonce. The nonce itself is revealed in
        // the second call, to the request id the first call returned.
        val open = call(port, "POST", "$api/pair", Json.write(mapOf("device" to "Salón", "model" to "test",
            "commit" to BelnotiaHome.pairCommit(nonce))))
        val id = obj(open)["request"] as String
        assertEquals(200, call(port, "POST", "$api/pair/$id", Json.write(mapOf("nonce" to nonce))).statusCode())
        // Approval goes through the local page, which needs the X-Belnotia header. Only after it
        // does the GET on the request carry a token.
        assertEquals(200, call(port, "POST", "/local/pair/approve", """{"request":"$id"}""", "X-Belnotia", "1").statusCode())
        return obj(call(port, "GET", "$api/pair/$id"))["token"] as String
    }

    @BeforeAll
    fun up(@TempDir temp: Path) {
        dir = temp
        // The folder name has a non-ASCII letter, so the root id and the paths must carry it
        // through.
        videos = Files.createDirectories(dir.resolve("vídeos"))
        root = BelnotiaHome.rootId(videos.toString())
        // plays.mp4 lasts 2 s and old film.mkv lasts 6 s. The HLS test relies on 6 s splitting
        // into a 4 s segment and a 2 s segment.
        make("plays.mp4", 2, "-c:v", "libx264", "-c:a", "aac")
        make("old film.mkv", 6, "-c:v", "mpeg2video", "-c:a", "mp2")
        port = program(dir.resolve("data"), System.getenv("PATH"))
        token = pair(port)
    }

    @AfterAll
    fun down() = programs.forEach { it.destroy(); it.waitFor(30, TimeUnit.SECONDS) }

    @Test
    fun `play sends H264 as it is and MPEG-2 through HLS`() {
        // cap=6 is the TV's limit, and the peak and mbps in the answers must stay under it.
        val plays = obj(get("/belnotia/v1/play/$root/plays.mp4?cap=6&t=$token"))
        assertEquals(false, plays["transcode"])
        assertTrue((plays["path"] as String).startsWith("/belnotia/v1/file/$root/plays.mp4?pace="), "$plays")
        assertTrue((plays["peak"] as Number).toDouble() < 6.0)
        // Paced at 1.3 times that peak.
        assertTrue((plays["path"] as String).substringAfter("pace=").toInt() in 1..8, "$plays")

        val old = obj(get("/belnotia/v1/play/$root/old%20film.mkv?cap=6&t=$token"))
        assertEquals(true, old["transcode"], "$old")
        // The HLS path carries the starting quality that HlsLadder.start picks for a cap of 6, and
        // the space stays percent-encoded.
        assertEquals("/belnotia/v1/hls/$root/old%20film.mkv/index.m3u8?start=${HlsLadder.start(6.0)}", old["path"])
        assertTrue((old["peak"] as Number).toDouble() > 0 && (old["mbps"] as Number).toDouble() in 0.1..6.0, "$old")
        // start is a label such as "240p 0.8 Mbit/s": height, then rate.
        assertTrue(Regex("""\d+p [\d.]+ Mbit/s""").matches(old["start"] as String), "$old")
        assertTrue((old["rungs"] as Number).toInt() >= 1)
        // Transcoding implies that the status page reports ffmpeg as found.
        assertEquals(true, (obj(call(port, "GET", "/local/status"))["ffmpeg"] as Map<*, *>)["found"])
    }

    @Test
    fun `HLS gives the master, the media playlist and segments of about 4 s`() {
        val base = "/belnotia/v1/hls/$root/old%20film.mkv/"
        val start = HlsLadder.start(6.0)
        // Only the master request carries the token by hand. The variant and segment URIs are
        // followed exactly as returned, so they must carry it themselves.
        val master = get("${base}index.m3u8?start=$start&t=$token")
        assertEquals(200, master.statusCode())
        // The client takes the first variant, the starting one, and follows its relative URI.
        val variant = String(master.body()).lines().first { it.startsWith("index.m3u8?") }
        assertTrue(variant.endsWith("&q=$start"), variant)
        val media = String(get(base + variant).body())
        assertTrue(media.startsWith("#EXTM3U") && media.contains("#EXT-X-ENDLIST"), media)
        val segments = media.lines().filter { it.contains(".ts?") }
        // 6 s cut into segments of about 4 s gives two: 0.ts of about 4 s and 1.ts of about 2 s.
        // The probes below check both lengths.
        assertEquals(listOf("0.ts", "1.ts"), segments.map { it.substringBefore('?') })

        val first = get(base + segments[0])
        assertEquals(200, first.statusCode())
        assertEquals("video/mp2t", first.headers().firstValue("Content-Type").get())
        val ts = Files.write(dir.resolve("0.ts"), first.body())
        // The segment is read back from disk. The !! fails the test if probing gives nothing.
        val info = Ff.probe(tools, ts)!!
        assertEquals("h264", info.video?.codec)
        assertEquals(4.0, info.duration, 0.3)
        // Byte ranges are inclusive, so 188-375 is 188 bytes. That is why copyOfRange below ends
        // at the exclusive 376.
        val part = get(base + segments[0], "Range", "bytes=188-375")
        assertEquals(206, part.statusCode())
        assertEquals("bytes 188-375/${first.body().size}", part.headers().firstValue("Content-Range").get())
        assertEquals(first.body().copyOfRange(188, 376).toList(), part.body().toList())
        assertEquals(2.0, Ff.probe(tools, Files.write(dir.resolve("1.ts"), get(base + segments[1]).body()))!!.duration, 0.3)

        // Past the end, and a quality no ladder has.
        assertEquals(404, get(base + segments[1].replace("1.ts", "2.ts")).statusCode())
        // q=99 is outside every ladder, and both the segment and the playlist answer 404 to it.
        assertEquals(404, get("${base}0.ts?t=$token&q=99").statusCode())
        assertEquals(404, get("${base}index.m3u8?t=$token&q=99").statusCode())
    }

    @Test
    fun `without ffmpeg play points at the file`() {
        // No ffmpeg at the hint, none beside the program, and a PATH with nothing in it.
        val empty = Files.createDirectories(dir.resolve("empty"))
        // The --ffmpeg hint names a path that does not exist, and PATH holds only an empty folder,
        // so this program finds no ffmpeg. It has its own data folder and port, so it needs its
        // own pairing.
        val port = program(dir.resolve("bare"), empty.toString(), "--ffmpeg", dir.resolve("missing/ffmpeg").toString())
        val token = pair(port)
        val old = obj(call(port, "GET", "/belnotia/v1/play/$root/old%20film.mkv?t=$token"))
        // Without ffmpeg the answer is exactly these three keys: the plain file path with no pace,
        // and no peak.
        assertEquals(mapOf("path" to "/belnotia/v1/file/$root/old%20film.mkv", "transcode" to false, "reason" to "no-ffmpeg"), old)
        assertEquals(false, (obj(call(port, "GET", "/local/status"))["ffmpeg"] as Map<*, *>)["found"])
        // HLS is refused with 503 here, unlike the 404 for an unknown quality.
        assertEquals(503, call(port, "GET", "/belnotia/v1/hls/$root/old%20film.mkv/index.m3u8?t=$token").statusCode())
    }

    @Test
    fun `two sessions at most, and idle ones are reaped`() {
        val temp = dir.resolve("transcode")
        // Used directly, without the program. temp holds the session files, and idleMillis 500
        // lets idle sessions expire within one reaper pass.
        val t = Transcoder(tools, temp, idleMillis = 500)
        try {
            val file = videos.resolve("old film.mkv")
            val info = t.info(file)!!
            // One plan serves all three TVs.
            val plan = Ladder.plan(info, 2, null, null)!!
            // Three TVs each ask for segment 0. With at most two sessions, the third run ends
            // another one, so three runs have started but only two stay active.
            for (tv in listOf("a", "b", "c")) assertTrue(t.segment(file, info, tv, plan, 0) is Transcoder.Segment.Ready, tv)
            assertEquals(2, t.active)
            assertEquals(3, t.runsStarted)
            // b still has its segment; a was ended for c and starts over.
            assertTrue(t.segment(file, info, "b", plan, 0) is Transcoder.Segment.Ready)
            // b's repeated request is answered without starting a new run.
            assertEquals(3, t.runsStarted)
            assertTrue(t.segment(file, info, "a", plan, 0) is Transcoder.Segment.Ready)
            // a needs a fresh run, its fourth, which again ends a session, so two stay active.
            assertEquals(4, t.runsStarted)
            assertEquals(2, t.active)
            // The reaper looks every 5 s.
            for (i in 0 until 150) if (t.active > 0) Thread.sleep(100)
            assertEquals(0, t.active)
            // Reaped sessions leave nothing behind in the temp folder.
            assertEquals(emptyList<Path>(), Files.list(temp).use { it.toList() })
        } finally {
            // stop() runs even when an assertion fails, so no ffmpeg run outlives the test.
            t.stop()
        }
    }
}
