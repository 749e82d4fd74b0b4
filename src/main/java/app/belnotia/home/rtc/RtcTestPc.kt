/*
 * Runs a test PC and several TV-side checks over the WebRTC and TCP links. testPc and accountPc
 * each build a PC in a temporary directory: a state file, a library walk, a HomeServer on the
 * loopback, and an RtcHost that reaches that server through its port. The TV-side checks send
 * their SDP offers as POSTs to the test PC's /rtc/offer and change its send rate through
 * /rtc/pace, so a testPc must already be listening on that signal URL. accountE2e sends its offers
 * through the account's offer and session endpoints instead. Each check prints timings and ends
 * with a RESULT line or with halt, which stops the JVM without running shutdown hooks.
 */
package app.belnotia.home.rtc

import app.belnotia.core.home.AwayStart
import app.belnotia.core.home.AwaySwitch
import app.belnotia.core.home.BelnotiaHome
import app.belnotia.core.home.HlsLadder
import app.belnotia.core.home.RtcLink
import app.belnotia.core.home.RtcSignaller
import app.belnotia.home.AccountApi
import app.belnotia.home.HomeServer
import app.belnotia.home.Json
import app.belnotia.home.Library
import app.belnotia.home.Pairing
import app.belnotia.home.StateStore
import app.belnotia.home.Tls
import app.belnotia.home.Transcoder
import app.belnotia.home.Tv
import app.belnotia.home.VERSION

import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.system.exitProcess

/**
 * A stand-in PC for WebRTC tests: a temporary library paired with a test TV, the API on the loopback, and a plain HTTP signalling
 * endpoint (`/rtc/offer`, `/rtc/drop`, `/rtc/pace`) on [signalPort].
 */
fun testPc(folders: List<String>, signalPort: Int, paceMbps: Int? = null, tcpLoopback: Boolean = false) {
    // Holds state.json and the transcode directory; the shutdown hook deletes the whole tree.
    val dir = Files.createTempDirectory("belnotia-rtc-testpc")
    val store = StateStore(dir.resolve("state.json"))
    // 20 random bytes give 40 lowercase hex characters. The result is the test TV's token, which
    // is printed below and goes into file paths as ?t=.
    val token = ByteArray(20).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    // Seeds the store with the folders and a single TV entry before Library and HomeServer are
    // built on it.
    store.update { it.copy(folders = folders, tvs = listOf(Tv("Test TV", "test", token, 0L, 0L))) }

    val library = Library(store, "RTC-TEST")
    library.walkAndWait()
    // The result can be null, as the safe call in the shutdown hook shows; HomeServer takes it
    // either way.
    val transcoder = Transcoder.create(null, dir.resolve("transcode"))
    // Port 0 is passed, and the real port is read back later through server.port. RtcHost receives
    // it as a lambda, so it reads the value only when it calls the lambda.
    val server = HomeServer(store, library, Pairing(store), "RTC-TEST", VERSION, 0, InetAddress.getLoopbackAddress(), transcoder = transcoder)
    server.start()
    // One identity serves three roles: its key and certificate go to RtcHost, its sslContext goes
    // to TcpAnswer, and its fingerprint is printed as the pin that TV checks pass to RtcLink.
    val identity = Tls.create("Belnotia en casa RTC test")
    // --pace makes the PC pace its file responses at that many Mbit/s.
    val pace = paceMbps?.let { (it * 1_000_000L / 8) }
    // paceBytesPerSecond stays writable, and the /rtc/pace handler below replaces it while the
    // host runs.
    val host = RtcHost({ server.port }, identity.key, identity.certificate, paceBytesPerSecond = pace)
    // --tcp opens a STUN server on the loopback, so a TV can reach the PC over TCP there.
    val loopStun = if (tcpLoopback) LoopbackStun() else null
    val tcp = if (loopStun != null)
        TcpAnswer(host, identity.sslContext(), InetAddress.getByName("127.0.0.1"), listOf(loopStun.address))
    else
        TcpAnswer(host, identity.sslContext())

    // Binds to the loopback only, with a backlog of 16 pending connections.
    val signal = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), signalPort), 16)
    // The CORS header is set before the method check, so both preflight and real answers carry it.
    signal.createContext("/rtc/offer") { ex ->
        ex.responseHeaders.set("Access-Control-Allow-Origin", "*")
        // Answers a CORS preflight with 204 and no body; a length of -1 tells HttpServer there is
        // none.
        if (ex.requestMethod == "OPTIONS") {
            ex.responseHeaders.set("Access-Control-Allow-Methods", "POST")
            ex.responseHeaders.set("Access-Control-Allow-Headers", "Content-Type")
            ex.sendResponseHeaders(204, -1L)
            ex.close()
            return@createContext
        }
        // Reads the whole request body as the SDP offer, decoded as UTF-8.
        val offer = ex.requestBody.readBytes().decodeToString()
        val (code, body) = try {
            // go() runs on the answer before its SDP is sent back as the 200 body.
            200 to tcp.answer(offer).also { it.go() }.sdp.encodeToByteArray()
        } catch (e: Exception) {
            // Any failure becomes a 502 whose body is the exception message, or empty when there
            // is none; the signallers below throw on any status other than 200.
            502 to (e.message ?: "").encodeToByteArray()
        }
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
    // Drops every open peer connection; the pace stays as it is.
    signal.createContext("/rtc/drop") { ex ->
        println("[testpc] dropping ${host.open} connection(s)")
        // Afterwards, TV links must connect again through /rtc/offer.
        host.dropPeers()
        ex.sendResponseHeaders(204, -1L)
        ex.close()
    }
    // Sets the pace to `?mbps=`; a missing or non-positive rate leaves pacing to the request.
    signal.createContext("/rtc/pace") { ex ->
        val mbps = ex.requestURI.rawQuery?.substringAfter("mbps=", "")?.substringBefore('&')?.toDoubleOrNull()
        // 12.5 Mbit/s becomes 12.5e6 / 8 = 1_562_500 bytes/s. Zero, a negative rate or null sets
        // it to null, which is how the checks' final pace(0.0) clears pacing.
        host.paceBytesPerSecond = mbps?.takeIf { it > 0.0 }?.let { (it * 1_000_000 / 8).toLong() }
        println("[testpc] pace now ${mbps?.takeIf { it > 0.0 }?.let { "$it Mbit/s" } ?: "by the request"}")
        ex.sendResponseHeaders(204, -1L)
        ex.close()
    }
    signal.start()

    // Stops in this order: transcoder, host, signalling, API server, library, and finally removes
    // the temporary directory.
    Runtime.getRuntime().addShutdownHook(Thread { transcoder?.stop(); host.close(); signal.stop(0); server.stop(); library.stop(); dir.toFile().deleteRecursively() })
    // The printed serverId, pin, token and roots are the inputs the TV-side checks take.
    println("[testpc] serverId ${store.get().serverId}")
    println("[testpc] pin ${identity.fingerprint}")
    println("[testpc] token $token")
    for (f in folders) println("[testpc] root ${BelnotiaHome.rootId(f)} = $f")
    println("[testpc] api 127.0.0.1:${server.port}, signalling 127.0.0.1:$signalPort")
    if (loopStun != null) println("[testpc] TCP on the loopback: ladder --tcp ${loopStun.address}")
    // The main thread joins itself and so blocks forever; the process lives until it is killed,
    // and then the hook runs.
    Thread.currentThread().join()
}

/**
 * Answers through the account as a PC would, then connects as the TV through the account's signalling: fetches `/info` and 8 MB of [file]
 * and compares them with the file on disk. Exits with 0 when they match.
 */
fun accountE2e(api: String, serverId: String, pcToken: String, tvToken: String, file: Path) {
    // A PC side of its own with a fresh state; only serverId comes from the caller, so the account
    // can route the TV's offer to this PC.
    val dir = Files.createTempDirectory("belnotia-rtc-account")
    val store = StateStore(dir.resolve("state.json"))
    val token = ByteArray(20).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    // The file's parent is the only folder, so its file name alone is the path below the root.
    val folder = file.parent.toString()
    store.update { it.copy(serverId = serverId, folders = listOf(folder), tvs = listOf(Tv("Test TV", "test", token, 0L, 0L))) }

    val library = Library(store, "RTC-ACCOUNT")
    library.walkAndWait()
    // Built without a transcoder, since this check fetches only /info and raw bytes.
    val server = HomeServer(store, library, Pairing(store), "RTC-ACCOUNT", VERSION, 0, InetAddress.getLoopbackAddress())
    server.start()
    val identity = Tls.create("Belnotia en casa account e2e")
    val accountApi = AccountApi(listOf(api))
    // The answerer uses pcToken to serve offers that the account relays to this PC, and answers
    // them with an RtcHost on the local API port.
    val answerer = RtcAnswerer({ pcToken }, accountApi, RtcHost({ server.port }, identity.key, identity.certificate))
    answerer.start()

    // Stays false unless every check passes; any exception leaves it false through the catch
    // below.
    var ok = false
    try {
        // Acts as the TV: posts the offer with tvToken and serverId, takes a session id from the
        // reply, then polls for the PC's answer.
        val signaller = RtcSignaller { offer ->
            val t0 = System.currentTimeMillis()
            val (code, o) = accountApi.post("/v1/home/rtc/offer", mapOf("token" to tvToken, "server" to serverId, "offer" to offer))
                ?: throw IOException("no server")
            val session = o?.get("session") as? String
            if (code != 200 || session == null) throw IOException("offer refused: $code $o")
            println("[e2e] offer accepted (${offer.length} bytes of SDP)")
            // Polls until 30 s have passed since the offer. Elapsed time is checked only between
            // polls, so the last poll can start just before the limit, and each poll asks the
            // account to wait up to 10.
            while (System.currentTimeMillis() - t0 < 30_000) {
                val (c, s) = accountApi.post("/v1/home/rtc/session", mapOf("token" to tvToken, "session" to session, "wait" to 10))
                    ?: throw IOException("no server")
                if (c != 200) throw IOException("session: $c")
                (s?.get("answer") as? String)?.let { println("[e2e] answer after ${System.currentTimeMillis() - t0} ms"); return@RtcSignaller it }
            }
            throw IOException("no answer")
        }
        // The identity's fingerprint is the pin, so the link checks the certificate of this same
        // PC.
        val link = RtcLink(serverId, identity.fingerprint, signaller, { println("[e2e] $it") })
        val t0 = System.currentTimeMillis()
        // null bounds with windowed false fetch the whole body; the pair keeps the status and the
        // text.
        val info = link.fetch("/belnotia/v1/info", null, null, false).use { it.head.status to String(readAll(it), Charsets.UTF_8) }
        println("[e2e] /info ${info.first} in ${System.currentTimeMillis() - t0} ms via ${link.route}")

        val rel = file.fileName.toString()
        // URLEncoder turns spaces into "+", which a path does not accept, so "My film.mkv" becomes
        // "My%20film.mkv".
        val path = "/belnotia/v1/file/${BelnotiaHome.rootId(folder)}/" +
            URLEncoder.encode(rel, "UTF-8").replace("+", "%20") + "?t=$token"
        // 8 MB from 1 MB into the file, compared with the same bytes read from disk.
        val offset = 1_000_000L
        val t1 = System.currentTimeMillis()
        // The range is inclusive: 1_000_000 through 1_000_000 + 8_388_608 - 1 = 9_388_607, that is
        // 8 MiB.
        val body = link.fetch(path, offset, offset + 8 * 1024 * 1024 - 1, true).use { readAll(it) }
        val ms = System.currentTimeMillis() - t1
        // Reads as many bytes as arrived; if the file ends sooner, readFully throws and the catch
        // reports a failure.
        val expected = RandomAccessFile(file.toFile(), "r").use { f -> ByteArray(body.size).also { f.seek(offset); f.readFully(it) } }
        // Passes only with status 200 for /info, exactly 8 MiB received and the same bytes as on
        // disk.
        ok = info.first == 200 && body.size == 8 * 1024 * 1024 && body.contentEquals(expected)
        // Bytes × 8 / 1000 / ms gives Mbit/s: 8_388_608 bytes in 2000 ms → 67_108_864 / 1000 /
        // 2000 ≈ 33.6, printed as "34".
        println("[e2e] 8 MB through the channel in $ms ms = ${"%.0f".format(body.size * 8 / 1000.0 / ms)} Mbit/s, identical: ${body.contentEquals(expected)}")
        link.close()
    } catch (e: Exception) {
        println("[e2e] failed: ${e::class.java.simpleName}: ${e.message}")
    } finally {
        // Runs on success and failure alike, before the result is printed.
        answerer.stop(); server.stop(); library.stop(); dir.toFile().deleteRecursively()
    }
    println("RESULT " + if (ok) "ok" else "fail")
    // Exit code 0 on a match and 1 otherwise, for scripts that run this check.
    exitProcess(if (ok) 0 else 1)
}

/**
 * Connects as a TV through the test signalling, probes, asks `/play` and then fetches [count] segments at the first rung of the master
 * playlist from [at] and [count] more at [climb].
 */
fun ladderCheck(
    signal: String,
    serverId: String,
    pin: String,
    path: String,
    at: Int,
    count: Int,
    climb: Int,
    capOverride: Double?,
    hdr: Boolean = false,
    tcpStun: String? = null
) {
    // Sends the offer to the test PC's /rtc/offer and returns the response body as the answer SDP;
    // a status other than 200 throws.
    val signaller = RtcSignaller { offer ->
        val c = URI("$signal/rtc/offer").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(offer.encodeToByteArray()) }
        if (c.responseCode != 200) throw IOException("signal: ${c.responseCode}")
        c.inputStream.use { it.readBytes().decodeToString() }
    }
    val tcp = tcpStun?.let { RtcLink.TcpOptions(listOf(it), InetAddress.getByName("127.0.0.1"), RtcLink.Ways.TCP) }
    val link = RtcLink(serverId, pin, signaller, { println("[tv] $it") }, tcp = tcp)
    // Returns the status and the whole body; first and last are inclusive byte bounds.
    fun get(p: String, first: Long? = null, last: Long? = null, windowed: Boolean = false): Pair<Int, ByteArray> =
        link.fetch(p, first, last, windowed).use { it.head.status to readAll(it) }
    // The meter's current figure with one decimal, or "?" while it has none.
    fun mbps() = link.meter.mbps()?.let { "%.1f".format(Locale.ROOT, it) } ?: "?"

    val t0 = System.currentTimeMillis()
    get("/belnotia/v1/info")
    println("[tv] ${link.way} up and /info in ${System.currentTimeMillis() - t0} ms")

    val t1 = System.currentTimeMillis()
    // The probe size depends on whether the link is TCP; 1 is subtracted because the last bound is
    // inclusive.
    val probe = get(path, 0L, HlsLadder.probeBytes(link.way == "tcp") - 1L, true)
    println("[tv] probe (${link.way}): ${probe.second.size} bytes in ${System.currentTimeMillis() - t1} ms, meter ${mbps()} Mbit/s")
    // A given cap replaces the one derived from the meter after the probe.
    val cap = capOverride ?: HlsLadder.cap(link.meter.mbps())

    // From "/x?t=abc&y=1" this takes "abc". Without "?t=", substringAfter returns the whole path.
    val token = path.substringAfter("?t=").substringBefore('&')
    val t2 = System.currentTimeMillis()
    // The file path already has a query, so cap, hdr and lang are appended with "&".
    val play = String(
        get("${path.replaceFirst("/belnotia/v1/file/", "/belnotia/v1/play/")}&cap=$cap${if (hdr) "&hdr=1" else ""}&lang=es").second,
        Charsets.UTF_8
    )
    println("[tv] /play with cap $cap in ${System.currentTimeMillis() - t2} ms: $play")
    val answer = Json.obj(play)
    // A reply with transcode other than true means there is no ladder to test, so the process
    // halts with 0.
    if (answer["transcode"] != true) { println("[tv] the file plays as it is"); System.out.flush(); Runtime.getRuntime().halt(0) }
    val hls = answer["path"] as? String ?: run { println("[tv] no path"); exitProcess(1) }

    // The master path from /play gets the token appended; the same token goes on every segment URL
    // below.
    val master = String(get("$hls&t=$token").second, Charsets.UTF_8)
    // Prints the non-blank lines of the playlist, with the token replaced by "~".
    println("[tv] master playlist:\n" + master.lines().filter { it.isNotBlank() }.joinToString("\n") { "    " + it.replace(token, "~") })

    // Takes the q of the first variant in the master playlist, or 0 when none matches.
    val start = Regex("""index\.m3u8\?t=[^&]+&q=(\d+)""").find(master)?.groupValues?.get(1)?.toInt() ?: 0
    val dir = hls.substringBefore("index.m3u8")
    // Two passes: with at=10, count=3, climb=2 and a first rung of 4, q4 fetches segments 10–12
    // and q2 fetches 13–15.
    for ((rung, from) in listOf(start to at, climb to at + count)) {
        for (n in from until from + count) {
            val t = System.currentTimeMillis()
            val (status, bytes) = get("$dir$n.ts?t=$token&q=$rung&lang=es")
            // The printed film rate is bytes × 8 / 4.004 / 1e6, so 2_002_000 bytes give 4.0
            // Mbit/s.
            val ms = System.currentTimeMillis() - t
            // Segments are 4.004 s long.
            println("[tv] segment $n at q$rung: $status, ${bytes.size / 1024} KB (${"%.1f".format(Locale.ROOT, bytes.size * 8 / 4.004 / 1e6)} Mbit/s of film) in $ms ms; meter ${mbps()} Mbit/s")
        }
    }
    link.close()
    System.out.flush()
    Runtime.getRuntime().halt(0)
}

/**
 * Fetches one segment per round, moving to the next rung each round, while a thread pings `/info`; counts the connections lost and
 * the ones that failed to connect.
 */
fun restartsCheck(
    signal: String,
    serverId: String,
    pin: String,
    path: String,
    at: Int,
    rounds: Int,
    cap: Double,
    hdr: Boolean,
    pauseMs: Long
) {
    // Same offer POST to the test PC as in the other checks.
    val signaller = RtcSignaller { offer ->
        val c = URI("$signal/rtc/offer").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(offer.encodeToByteArray()) }
        if (c.responseCode != 200) throw IOException("signal: ${c.responseCode}")
        c.inputStream.use { it.readBytes().decodeToString() }
    }
    val clock = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
    fun now(): String = LocalTime.now().format(clock)
    // Counted from the link's log messages by text, " lost (" for a dropped connection and
    // "connecting failed" for a failed one.
    val lost = AtomicInteger()
    val failed = AtomicInteger()
    val link = RtcLink(serverId, pin, signaller, { m ->
        if (m.contains(" lost (")) lost.incrementAndGet()
        if (m.contains("connecting failed")) failed.incrementAndGet()
        println("[tv ${now()}] $m")
    })
    // Fetches the whole body with no range.
    fun get(p: String): Pair<Int, ByteArray> = link.fetch(p, null, null, false).use { it.head.status to readAll(it) }

    get("/belnotia/v1/info")
    val token = path.substringAfter("?t=").substringBefore('&')
    val play = String(
        get("${path.replaceFirst("/belnotia/v1/file/", "/belnotia/v1/play/")}&cap=$cap${if (hdr) "&hdr=1" else ""}&lang=es").second,
        Charsets.UTF_8
    )
    // halt returns Unit, so the return that follows is what gives the run block type Nothing and
    // lets hls be a String.
    val hls = Json.obj(play)["path"] as? String ?: run {
        println("[tv] no recompression: $play")
        System.out.flush()
        Runtime.getRuntime().halt(1)
        return
    }
    val master = String(get("$hls&t=$token").second, Charsets.UTF_8)
    // Every distinct q in master order; the rounds below cycle through them.
    val qs = Regex("""index\.m3u8\?t=[^&]+&q=(\d+)""").findAll(master).map { it.groupValues[1].toInt() }.toList().distinct()
    println("[tv ${now()}] rungs $qs")
    val dir = hls.substringBefore("index.m3u8")

    // The slowest /info in the current round, reset at the start of each round.
    val slowest = AtomicLong()
    val stop = AtomicBoolean(false)
    // Requests /info again about 100 ms after each reply. runCatching swallows failures, so a lost
    // link shows only as slow times and in the counters.
    val pinger = Thread({
        while (!stop.get()) {
            val t = System.nanoTime()
            runCatching { get("/belnotia/v1/info") }
            val ms = (System.nanoTime() - t) / 1_000_000
            // Keeps the larger of the stored value and this request's time.
            slowest.accumulateAndGet(ms) { a, b -> maxOf(a, b) }
            if (ms > 500) println("[tv ${now()}] /info took $ms ms")
            Thread.sleep(100)
        }
    }, "pinger").apply { isDaemon = true; start() }

    for (i in 0 until rounds) {
        // Starts one rung past the first and wraps: with qs [5, 3, 1], the rounds use 3, 1, 5, 3…,
        // so consecutive rounds differ whenever there are at least two rungs.
        val q = qs[(i + 1) % qs.size]
        val n = at + i
        slowest.set(0L)
        val t = System.currentTimeMillis()
        val r = runCatching { get("$dir$n.ts?t=$token&q=$q&lang=es") }
        val ms = System.currentTimeMillis() - t
        // The pause comes after the segment is timed, so the round's slowest /info also covers
        // pings sent during the pause.
        Thread.sleep(pauseMs)
        val outcome = r.getOrNull()?.let { "${it.first}, ${it.second.size / 1024} KB" } ?: "failed (${r.exceptionOrNull()?.message})"
        println("[tv ${now()}] round ${i + 1}: segment $n at q$q: $outcome in $ms ms; slowest /info ${slowest.get()} ms; lost so far ${lost.get()}")
    }
    stop.set(true)
    // Waits up to 5 s for the pinger to see the stop flag.
    pinger.join(5000L)
    println("RESULT $rounds rounds, ${lost.get()} lost, ${failed.get()} failed connections")
    link.close()
    System.out.flush()
    Runtime.getRuntime().halt(0)
}

/**
 * Simulates playback from [at] seconds while the test PC's pace follows [plan] (seconds, Mbit/s), stepping between the original and
 * the ladder as [AwaySwitch] decides, and reports the moves, the waits for data and the loading after each step.
 */
fun midfilmCheck(
    signal: String,
    serverId: String,
    pin: String,
    path: String,
    avgMbps: Double,
    at: Int,
    plan: List<Pair<Int, Double>>,
    pref: String
) {
    val signaller = RtcSignaller { offer ->
        val c = URI("$signal/rtc/offer").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(offer.encodeToByteArray()) }
        if (c.responseCode != 200) throw IOException("signal: ${c.responseCode}")
        c.inputStream.use { it.readBytes().decodeToString() }
    }

    // hls holds whether /play chose to transcode; peak is null when the reply has no number for
    // it.
    class Answer(val path: String, val hls: Boolean, val peak: Double?)

    val t00 = System.currentTimeMillis()
    // Seconds since the start with one decimal, padded to six characters.
    fun stamp(): String = "%6.1f".format(Locale.ROOT, (System.currentTimeMillis() - t00) / 1000.0)
    fun say(s: String) { println("[tv ${stamp()}] $s"); System.out.flush() }
    val link = RtcLink(serverId, pin, signaller, { say(it) })
    // Reading responseCode sends the POST; the body is never read.
    fun pace(mbps: Double) {
        val c = URI("$signal/rtc/pace?mbps=$mbps").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.responseCode
    }
    fun mbps(): Double? = link.meter.mbps()
    fun f1(x: Double?): String = x?.let { "%.1f".format(Locale.ROOT, it) } ?: "?"

    // The first phase's pace is set before any data flows, so the probe measures at that rate.
    pace(plan.first().second)
    link.fetch("/belnotia/v1/info", null, null, false).use { readAll(it) }
    // Reads the start of the file for up to 1.5 s so the meter has a figure.
    val t = System.currentTimeMillis()
    // Bytes 0 to 2_097_151 are the first 2 MiB; the loop stops at the end of the body or after 1.5
    // s, whichever comes first.
    link.fetch(path, 0L, 2_097_151L, true).use { r ->
        val buf = ByteArray(65536)
        while (r.read(buf, 0, buf.size) >= 0 && System.currentTimeMillis() - t <= HlsLadder.PROBE_MS) {}
    }
    val token = path.substringAfter("?t=").substringBefore('&')

    fun ask(cap: Double): Answer {
        val body = link.fetch(path.replaceFirst("/belnotia/v1/file/", "/belnotia/v1/play/") + "&cap=$cap&lang=es", null, null, false)
            .use { String(readAll(it), Charsets.UTF_8) }
        val o = Json.obj(body)
        // A missing path makes the cast throw; hls is true only when transcode is exactly true.
        return Answer(o["path"] as String, o["transcode"] == true, (o["peak"] as? Number)?.toDouble())
    }

    val first = ask(HlsLadder.cap(mbps(), pref))
    val peak = first.peak
    say("probe: meter ${f1(mbps())} Mbit/s; /play: ${if (first.hls) "the ladder" else "the original"} (peak ${f1(peak)} Mbit/s, film ${f1(avgMbps)} on average)")
    // Starts on the original exactly when /play did not choose the ladder.
    val sw = AwaySwitch(pref, peak, !first.hls, System.currentTimeMillis())

    // Shared with the loader threads, under the lock: ms of film buffered ahead, the rung being loaded and the current generation.
    val lock = Any()
    var ahead = 0L
    var position = at * 1000L
    var buffering = true
    var current = first
    var rung = -1
    var generation = 0
    // Converts bytes to ms of film at the average rate: 8 Mbit/s gives 8e6 / 8 / 1000 = 1000 bytes
    // per ms.
    val bytesPerMs = avgMbps * 1e6 / 8 / 1000

    // Loads [answer] from [fromMs] while [gen] is the current generation, keeping at most 50 s ahead.
    fun loader(gen: Int, answer: Answer, fromMs: Long): Thread = Thread {
        // The ladder branch leaves its loop only by return or an exception, so the byte stream
        // below runs only for the original.
        try {
            if (answer.hls) {
                val dir = answer.path.substringBefore("index.m3u8")
                // Finds the segment that holds fromMs: 60_000 ms / 4004 = segment 14.
                var n = (fromMs / 4004).toInt()
                while (true) {
                    // While the buffer holds 50 s for this generation, it waits instead of
                    // fetching.
                    if (synchronized(lock) { gen == generation && ahead >= 50_000L }) {
                        Thread.sleep(200)
                        continue
                    }
                    // A step raised the generation, so this loader ends.
                    if (gen != generation) return@Thread
                    val est = mbps() ?: 0.0
                    // Picks the first q in HlsLadder.qs(false) whose rung is at most 70 % of the
                    // meter. With a meter of 10, the limit is 7 Mbit/s; with no meter, est is 0
                    // and q falls back to 5 unless a rung has a rate of 0 or below.
                    val q = HlsLadder.qs(false).firstOrNull { HlsLadder.rung(it)!!.mbps <= est * 0.7 } ?: 5
                    val started = System.currentTimeMillis()
                    val bytes = link.fetch("$dir$n.ts?t=$token&q=$q&lang=es", null, null, false).use { readAll(it) }
                    // Logs only when the rung changes.
                    if (q != rung) {
                        say("ladder: segment $n at q$q (${bytes.size / 1024} KB in ${System.currentTimeMillis() - started} ms, meter ${f1(mbps())})")
                    }
                    synchronized(lock) {
                        // Checked again under the lock, so a segment finished after a step is not
                        // added to the new generation's buffer.
                        if (gen != generation) return@Thread
                        rung = q
                        // Each segment counts as 4004 ms of film.
                        ahead += 4004
                    }
                    n++
                }
            }
            // Adds the token with "?" or "&", depending on whether the path has a query yet.
            val p = answer.path + (if (answer.path.contains('?')) "&" else "?") + "t=" + token
            // Starts at the byte for fromMs: 60_000 ms × 1000 bytes/ms = 60_000_000. The end is
            // left open, so it streams until the end or a step.
            link.fetch(p, (fromMs * bytesPerMs).toLong(), null, true).use { r ->
                val buf = ByteArray(65536)
                while (true) {
                    if (synchronized(lock) { gen == generation && ahead >= 50_000L }) {
                        Thread.sleep(200)
                        continue
                    }
                    if (gen != generation) break
                    val n = r.read(buf, 0, buf.size)
                    if (n < 0) break
                    synchronized(lock) {
                        // A 65536-byte read at 1000 bytes/ms adds 65 ms of film.
                        if (gen == generation) ahead += (n / bytesPerMs).toLong()
                    }
                }
            }
        } catch (e: Exception) {
            // Any error is logged and the thread ends; the tick loop then sees the buffer drain.
            say("loader: ${e::class.java.simpleName} ${e.message}")
        }
    }.apply { isDaemon = true; start() }

    loader(0, first, position)
    var phase = 0
    var phaseEnds = System.currentTimeMillis() + plan[0].first * 1000L
    var waits = 0
    var waitedMs = 0L
    var switchLoadMs = 0L
    // Non-null while loading, so the start-up load is not counted as a wait for data.
    var loadingSince: Long? = System.currentTimeMillis()
    var started = false
    val moves = mutableListOf<String>()
    // The step thread sets it to (up, answer or null if /play failed, when the step began), and
    // the tick loop takes it.
    val stepDone = AtomicReference<Triple<Boolean, Answer?, Long>?>(null)
    say("pace ${f1(plan[0].second)} Mbit/s for ${plan[0].first} s")

    while (true) {
        Thread.sleep(1000)
        val now = System.currentTimeMillis()
        // After the last phase, prints the summary, clears the pace and halts.
        if (now >= phaseEnds) {
            phase++
            if (phase >= plan.size) {
                say("RESULT moves: ${moves.joinToString().ifEmpty { "none" }}; waits for data while playing: $waits (${waitedMs / 1000} s); loading after steps: $switchLoadMs ms in all; round trips ${sw.roundTrips}")
                pace(0.0)
                System.out.flush()
                Runtime.getRuntime().halt(0)
                return
            }
            pace(plan[phase].second)
            phaseEnds = now + plan[phase].first * 1000L
            say("pace ${f1(plan[phase].second)} Mbit/s for ${plan[phase].first} s")
        }

        // One second of playback: 1 s of buffer to start, 3 s after a step.
        val (b, a) = synchronized(lock) {
            // Playback starts with 1 s buffered at the start and with 3 s after each step; until
            // then, it does not advance.
            if (buffering) {
                if (ahead >= (if (started) 3000 else 1000)) {
                    buffering = false
                    // Adds the loading time after a step; the first load sets started and is not
                    // counted.
                    loadingSince?.let { if (started) switchLoadMs += now - it }
                    loadingSince = null
                    started = true
                } else if (loadingSince == null) {
                    waitedMs += 1000
                }
            } else {
                position += 1000
                ahead -= 1000
                // An empty buffer goes back to buffering and counts one wait.
                if (ahead <= 0L) {
                    ahead = 0L
                    buffering = true
                    waits++
                    say("WAIT for data (meter ${f1(mbps())})")
                }
            }
            buffering to ahead
        }

        // getAndSet takes each result at most once, even if the step thread sets it between ticks.
        stepDone.getAndSet(null)?.let { (up, next, t1) ->
            if (next != null && next.hls != up) {
                moves += "${if (up) "up" else "down"} at ${stamp().trim()} s"
                // Under the lock, raises the generation so the old loader stops, drops its buffer,
                // and restarts loading from the current position; the buffer discarded is
                // reported.
                val (gen, left) = synchronized(lock) {
                    val kept = ahead
                    generation++
                    current = next
                    ahead = 0L
                    buffering = true
                    rung = -1
                    loadingSince = System.currentTimeMillis()
                    generation to kept
                }
                say("/play answered in ${System.currentTimeMillis() - t1} ms (${left / 1000} s still buffered): ${if (next.hls) "the ladder" else "the original"} from ${position / 1000} s")
                loader(gen, next, position)
                sw.switched(up, System.currentTimeMillis())
            } else {
                say("the PC chose otherwise: stays")
                sw.failed(System.currentTimeMillis())
            }
        }

        // Gives the switch the time, the buffering state, the ms ahead and the meter; its decision
        // drives the step below.
        val move = sw.sample(now, true, b, a, mbps())
        // Prints the status when the whole seconds since start are a multiple of 5. Ticks take at
        // least a second, so some multiples can be missed.
        if ((now - t00) / 1000 % 5 == 0L) {
            say("${if (current.hls) "ladder q$rung" else "original"}: ${a / 1000} s ahead${if (b) ", waiting" else ""}, meter ${f1(mbps())} Mbit/s, at ${position / 1000} s")
        }
        if (move != AwaySwitch.Move.STAY) {
            val up = move == AwaySwitch.Move.UP
            say("STEP ${if (up) "up" else "down"}: ${sw.why}")
            val t1 = System.currentTimeMillis()
            // Going up takes a cap from the meter; going down also takes the peak from the first
            // /play.
            val cap = if (up) HlsLadder.cap(mbps(), pref) else HlsLadder.downCap(mbps(), peak, pref)
            // /play runs on its own thread, so playback ticks keep going while it waits.
            Thread {
                stepDone.set(Triple(up, runCatching { ask(cap) }.getOrNull(), t1))
            }.apply { isDaemon = true; start() }
        }
    }
}

/**
 * Times the start of playback over a fresh link per try, in three modes: "before" asks for the ladder's master playlist as `/play`
 * gives it, "after" asks for the quick start path, and "warm" does the same without counting connect, probe and `/play`.
 * Prints each round and then the medians.
 */
fun fastStartCheck(
    signal: String,
    serverId: String,
    pin: String,
    path: String,
    tcpStun: String?,
    rounds: Int
) {
    val signaller = RtcSignaller { offer ->
        val c = URI("$signal/rtc/offer").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(offer.encodeToByteArray()) }
        if (c.responseCode != 200) throw IOException("signal: ${c.responseCode}")
        c.inputStream.use { it.readBytes().decodeToString() }
    }
    val tcp = tcpStun?.let { RtcLink.TcpOptions(listOf(it), InetAddress.getByName("127.0.0.1"), RtcLink.Ways.TCP) }
    val token = path.substringAfter("?t=").substringBefore('&')
    // The file path with /file/ changed to /play/ and the given cap added.
    val playOf = { cap: Double -> "${path.replaceFirst("/belnotia/v1/file/", "/belnotia/v1/play/")}&cap=$cap&lang=es" }

    // Each try gets a fresh link that logs nothing.
    fun newLink() = RtcLink(serverId, pin, signaller, { }, tcp = tcp)
    fun get(link: RtcLink, p: String, first: Long? = null, last: Long? = null, windowed: Boolean = false): Pair<Int, ByteArray> =
        link.fetch(p, first, last, windowed).use { it.head.status to readAll(it) }
    fun ms(t: Long) = (System.nanoTime() - t) / 1_000_000

    // Reads the probe window for up to 1.5 s; Mbit/s from the first byte, or null with less than 128 KiB or 50 ms to go on.
    fun probe(link: RtcLink): Double? {
        // got counts bytes, and first holds the time of the first byte, 0 until one arrives.
        val t0 = System.nanoTime()
        var got = 0L
        var first = 0L
        link.fetch(path, 0L, HlsLadder.probeBytes(link.way == "tcp") - 1L, true).use { r ->
            val buf = ByteArray(65536)
            while (true) {
                val n = r.read(buf, 0, buf.size)
                if (n < 0) break
                if (first == 0L) first = System.nanoTime()
                got += n
                if ((System.nanoTime() - t0) / 1_000_000 > HlsLadder.PROBE_MS) break
            }
        }
        // Timed from the first byte, or from the request if none came.
        val s = (System.nanoTime() - (if (first != 0L) first else t0)) / 1e9
        // 1_000_000 bytes over 0.5 s give 8_000_000 / 0.5 / 1e6 = 16 Mbit/s.
        return if (got >= 131_072L && s > 0.05) got * 8 / s / 1e6 else null
    }

    fun step(mode: String, what: String) {
        println("[fast]   ${LocalTime.now()} $mode: $what"); System.out.flush()
    }

    // Warms the PC up before the rounds.
    val l = newLink()
    get(l, playOf(4.0))
    l.close()

    // One try's times in ms, plus the segment's KB, its q and the probe's figure.
    data class Start(
        val mode: String,
        val connect: Long,
        val probe: Long,
        val play: Long,
        val master: Long,
        val media: Long,
        val segment: Long,
        val kb: Int,
        val q: Int,
        val mbps: Double?
    ) {
        // The sum of all stages, so for "warm" it covers only master, playlist and segment.
        val total: Long get() = connect + probe + play + master + media + segment
    }

    val starts = ArrayList<Start>()
    for (round in 1..rounds) {
        // Each round runs the three modes in this order, each on a link of its own.
        for (mode in listOf("after", "before", "warm")) {
            val link = newLink()
            var connect = 0L
            var probeMs = 0L
            var playMs = 0L
            var measured: Double? = null

            // Connects, probes and asks /play; returns the master playlist path to load.
            fun choose(): String {
                var t = System.nanoTime()
                // The time until connected() returns is counted as the connect time.
                link.connected()
                connect = ms(t)
                step(mode, "connected")
                t = System.nanoTime()
                measured = probe(link)
                probeMs = ms(t)
                step(mode, "probed")
                // Takes the cap from the link's meter, or from the probe's own figure when the
                // meter has none.
                val cap = HlsLadder.cap(link.meter.mbps() ?: measured)
                t = System.nanoTime()
                val o = Json.obj(String(get(link, playOf(cap)).second, Charsets.UTF_8))
                playMs = ms(t)
                val p = o["path"] as? String ?: error("no path: $o")
                // A reply without the ladder throws, and that ends the whole run, since nothing
                // catches it here.
                check(o["transcode"] == true) { "the PC sends the file as it is: start testpc with --pace" }
                // "before" loads the path as /play gave it; "after" and "warm" load
                // AwayStart.quickPath of it.
                return if (mode == "before") p else AwayStart.quickPath(p, cap)
            }

            val hls = choose()
            // "warm" still connects, probes and asks /play, but zeroes those times.
            if (mode == "warm") {
                connect = 0L
                probeMs = 0L
                playMs = 0L
            }

            var t = System.nanoTime()
            val master = String(get(link, "$hls&t=$token").second, Charsets.UTF_8)
            val masterMs = ms(t)
            step(mode, "master")
            // The first line that is neither blank nor a tag is the variant's playlist URI.
            val variant = master.lines().first { it.isNotBlank() && !it.startsWith("#") }
            // The variant's q, or -1 if it has none.
            val q = Regex("""[?&]q=(\d+)""").find(variant)?.groupValues?.get(1)?.toInt() ?: -1
            val dir = hls.substringBefore("index.m3u8")
            t = System.nanoTime()
            get(link, dir + variant)
            val mediaMs = ms(t)
            t = System.nanoTime()
            val (status, seg) = get(link, "${dir}0.ts?t=$token&q=$q&lang=es")
            val segMs = ms(t)
            val s = Start(mode, connect, probeMs, playMs, masterMs, mediaMs, segMs, seg.size / 1024, q, measured)
            starts += s

            // Once the try is timed, segment 29 at q0 is requested; a failure there is only
            // printed.
            runCatching { get(link, "${dir}29.ts?t=$token&q=0&lang=es") }.exceptionOrNull()?.let {
                println("[fast] reset: ${it.message}")
            }

            println(
                "[fast] round $round $mode (${link.way}): connect ${s.connect} ms, probe ${s.probe} ms (${s.mbps?.let { "%.1f".format(Locale.ROOT, it) } ?: "?"} Mbit/s), /play ${s.play} ms, master ${s.master} ms, playlist ${s.media} ms, segment 0 at q$q: $status, ${s.kb} KB in ${s.segment} ms; total ${s.total} ms"
            )
            link.close()
        }
    }

    // Picks the element at size / 2 after sorting, so with four values it takes the third
    // smallest.
    fun median(mode: String, f: (Start) -> Long): Long = starts.filter { it.mode == mode }.map(f).sorted().let { it[it.size / 2] }
    println("[fast] medians of $rounds round(s), ms: mode connect probe play master playlist segment total")
    for (mode in listOf("before", "after", "warm")) {
        println(
            "[fast]   $mode ${median(mode) { it.connect }} ${median(mode) { it.probe }} ${median(mode) { it.play }} " +
                "${median(mode) { it.master }} ${median(mode) { it.media }} ${median(mode) { it.segment }} ${median(mode) { it.total }}"
        )
    }
    System.out.flush()
    Runtime.getRuntime().halt(0)
}

/**
 * Reads until read returns a negative value and returns all the bytes. It does not close the
 * response; callers wrap it in use.
 */
private fun readAll(r: RtcLink.Response): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(65536)
    while (true) {
        val n = r.read(buf, 0, buf.size)
        if (n < 0) break
        out.write(buf, 0, n)
    }
    return out.toByteArray()
}

/**
 * Keeps a player reading the original while seeking forward each round, then asks `/info` and `/play` at the step-down cap and, when
 * the ladder answers, times its playlists and first segment. Reports the slowest of each.
 */
fun playFirstCheck(
    signal: String,
    serverId: String,
    pin: String,
    path: String,
    avgMbps: Double,
    at: Int,
    mbps: Double,
    rounds: Int,
    gap: Int,
    tcpStun: String?
) {
    val signaller = RtcSignaller { offer ->
        val c = URI("$signal/rtc/offer").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(offer.encodeToByteArray()) }
        if (c.responseCode != 200) throw IOException("signal: ${c.responseCode}")
        c.inputStream.use { it.readBytes().decodeToString() }
    }

    val t00 = System.currentTimeMillis()
    fun say(s: String) {
        println("[tv ${"%6.1f".format(Locale.ROOT, (System.currentTimeMillis() - t00) / 1000.0)}] $s"); System.out.flush()
    }
    val tcp = tcpStun?.let { RtcLink.TcpOptions(listOf(it), InetAddress.getByName("127.0.0.1"), RtcLink.Ways.TCP) }
    val link = RtcLink(serverId, pin, signaller, { say(it) }, tcp = tcp)
    fun pace(m: Double) {
        val c = URI("$signal/rtc/pace?mbps=$m").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.responseCode
    }
    fun timed(p: String): Pair<Long, ByteArray> {
        val t = System.nanoTime()
        val b = link.fetch(p, null, null, false).use { readAll(it) }
        return (System.nanoTime() - t) / 1_000_000 to b
    }
    val token = path.substringAfter("?t=").substringBefore('&')

    // Sets the pace before any request, so /info and /play already run at that rate.
    pace(mbps)
    timed("/belnotia/v1/info")
    val playPath = path.replaceFirst("/belnotia/v1/file/", "/belnotia/v1/play/")
    // cap=100 is used only to read the film's peak from the reply.
    val first = Json.obj(String(timed("$playPath&cap=100&lang=es").second, Charsets.UTF_8))
    // Uses the film's average when the reply has no peak.
    val peak = (first["peak"] as? Number)?.toDouble() ?: avgMbps
    val cap = HlsLadder.downCap(mbps, peak, "auto")
    say("${link.way} up; pace $mbps Mbit/s; peak ${"%.1f".format(Locale.ROOT, peak)}; step-down cap $cap")

    // 8 Mbit/s gives 1_000_000 bytes per second, used to turn seconds into byte offsets.
    val bytesPerSecond = avgMbps * 1e6 / 8
    // Keeps the order of first insertion for the result line; note keeps the maximum time for each
    // name.
    val worst = LinkedHashMap<String, Long>()
    fun note(what: String, ms: Long) {
        worst[what] = maxOf(worst[what] ?: 0L, ms)
    }

    // Reads the original from [fromS] seconds in, at the film's average rate, until closed.
    class Player(val fromS: Int) {
        /**
         * Volatile because the reading thread and the main thread both read and write these
         * fields.
         */
        @Volatile
        var stop = false

        @Volatile
        var got = 0L

        @Volatile
        var firstByteMs = -1L
        /**
         * Set when the object is made, so firstByteMs includes the time to open the request.
         */
        val opened = System.nanoTime()
        val thread = Thread({
            try {
                // Starts at the byte for fromS: 600 s at 1_000_000 bytes/s is offset 600_000_000,
                // and the end is left open.
                link.fetch(path, (fromS * bytesPerSecond).toLong(), null, true).use { r ->
                    val buf = ByteArray(65536)
                    while (!stop) {
                        val n = r.read(buf, 0, buf.size)
                        if (n < 0) break
                        if (firstByteMs < 0L) firstByteMs = (System.nanoTime() - opened) / 1_000_000
                        got += n
                    }
                }
            } catch (e: Exception) {
                // Errors after close() are expected and not logged.
                if (!stop) say("player: ${e::class.java.simpleName} ${e.message}")
            }
        }, "player").apply { isDaemon = true; start() }

        /**
         * The flag is checked only between reads, so close can wait up to 30 s for a read to
         * return.
         */
        fun close() { stop = true; thread.join(30_000) }
    }

    var player = Player(at)
    var place = at
    for (round in 1..rounds) {
        Thread.sleep(gap * 1000L)
        player.close()
        // Seeks forward: with gap 10, place 100 becomes 410.
        place += gap + 300
        player = Player(place)
        // Waits for the first byte; if the thread dies before one arrives, firstByteMs stays -1
        // and is noted as such.
        while (player.firstByteMs < 0L && player.thread.isAlive) Thread.sleep(5)
        note("seek, first byte", player.firstByteMs)
        say("round $round: seek to $place s: first byte in ${player.firstByteMs} ms")
        Thread.sleep(gap * 1000L)

        // Both requests run while the player keeps reading the original.
        val info = timed("/belnotia/v1/info").first
        note("/info", info)
        val (play, body) = timed("$playPath&cap=$cap&lang=es")
        note("/play", play)
        val answer = Json.obj(String(body, Charsets.UTF_8))
        say("round $round: ${player.got / 1024} KB of the original read since; /info $info ms, /play $play ms (${if (answer["transcode"] == true) "the ladder" else "the original"})")
        val hls = answer["path"] as? String
        if (answer["transcode"] == true && hls != null) {
            val t = System.nanoTime()
            player.close()
            // place moves on by the gap plus the whole seconds /play took.
            place += gap + (play / 1000).toInt()
            val (masterMs, master) = timed("$hls&t=$token")
            // The first media playlist reference in the master.
            val media = Regex("""[^\s]*index\.m3u8\?t=[^\s]+""").findAll(String(master, Charsets.UTF_8)).firstOrNull()?.value
            val dir = hls.substringBefore("index.m3u8")
            // Takes q from that reference, or "5" when there is none.
            val q = media?.substringAfter("&q=")?.substringBefore('&') ?: "5"
            // With no reference, the playlist time is 0.
            val mediaMs = (if (media != null) timed(dir + media.substringAfterLast('/')) else 0L to ByteArray(0)).first
            // Segment index from seconds: 420 / 4.004 → 104.
            val (segMs, segment) = timed("$dir${(place / 4.004).toInt()}.ts?t=$token&q=$q&lang=es")
            // Timed from before player.close, so the step includes stopping the original.
            val stepMs = (System.nanoTime() - t) / 1_000_000
            note("master playlist", masterMs)
            note("rung playlist", mediaMs)
            note("first segment", segMs)
            note("step (playlists + segment)", stepMs)
            say("  ladder: master $masterMs ms, q$q playlist $mediaMs ms, segment ${segment.size / 1024} KB in $segMs ms; step $stepMs ms after /play")
        } else {
            player.close()
        }
        // Each round ends with a new player at place, whichever branch ran.
        player = Player(place)
    }
    player.close()
    say("RESULT ${link.way} at $mbps Mbit/s, slowest of $rounds: ${worst.entries.joinToString("; ") { "${it.key} ${it.value} ms" }}")
    pace(0.0)
    link.close()
    System.out.flush()
    Runtime.getRuntime().halt(0)
}

/**
 * A PC that presents itself to the account and answers TVs through it, over WebRTC or TCP, for a temporary library of [folders].
 * Prints the home URL to pair with.
 */
fun accountPc(api: String, serverId: String, pcToken: String, folders: List<String>, address: String) {
    val dir = Files.createTempDirectory("belnotia-rtc-accountpc")
    val store = StateStore(dir.resolve("state.json"))
    // The phone's token goes into the printed home URL.
    val token = ByteArray(20).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    store.update { it.copy(serverId = serverId, folders = folders, tvs = listOf(Tv("Test phone", "test", token, 0L, 0L))) }

    val library = Library(store, "RTC-ACCOUNT-PC")
    library.walkAndWait()
    val transcoder = Transcoder.create(null, dir.resolve("transcode"))
    val server = HomeServer(store, library, Pairing(store), "RTC-ACCOUNT-PC", VERSION, 0, InetAddress.getLoopbackAddress(), transcoder = transcoder)
    server.start()
    val identity = Tls.create("Belnotia en casa account test PC")
    val host = RtcHost({ server.port }, identity.key, identity.certificate)
    // Gets both a WebRTC host and a TCP answer over the same host, so TVs can use either way
    // through the account.
    val answerer = RtcAnswerer({ pcToken }, AccountApi(listOf(api)), host, TcpAnswer(host, identity.sslContext()))
    answerer.start()

    Runtime.getRuntime().addShutdownHook(Thread {
        answerer.stop(); transcoder?.stop(); server.stop(); library.stop(); dir.toFile().deleteRecursively()
    })
    println("[accountpc] serverId $serverId")
    for (f in folders) println("[accountpc] root ${BelnotiaHome.rootId(f)} = $f")
    // The URL carries serverId, a display name, the given address, the token and the pin.
    println("[accountpc] home " + BelnotiaHome.url(serverId, "PC de prueba", address, token, identity.fingerprint))
    // Blocks forever; the shutdown hook cleans up when the process is stopped.
    Thread.currentThread().join()
}
