/*
 * Runs one of several command-line spikes for moving a video file over an RTC data channel, chosen
 * by the first argument. The serve mode starts an HTTP server that answers SDP offers, collects
 * client log lines, serves the file with Range support and can also serve a static page folder.
 * The bench mode connects to such a server as an RTC reader and measures connect time, round trip,
 * throughput and seek latency. It then times the same byte count over plain HTTP and can check the
 * received bytes against a local copy by MD5.
 */
package app.belnotia.home.rtc

import app.belnotia.core.home.RtcLink
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.LocalDateTime
import java.util.concurrent.Executors
import kotlin.random.Random

/**
 * Command-line spike: serves a video over the RTC channel and plain HTTP (serve), measures
 * a running server (bench), and dispatches the other test checks by their first argument.
 */
fun main(args: Array<String>) {
    // Each argument is paired with the one after it, and the last argument is paired with an empty
    // string. For example, "serve --file a.mkv --port 9" gives --file→a.mkv and --port→9, plus
    // harmless pairs such as a.mkv→--port. When a key repeats, associate keeps the last value, so
    // repeated options are read from flags instead.
    val opt = args.toList().windowed(2, 1, true).associate { it[0] to (it.getOrNull(1) ?: "") }
    // The raw list is used for bare switches such as --hdr and for options that may repeat, such
    // as --folder.
    val flags = args.toList()
    when (args.firstOrNull()) {
        "accountpc" -> {
            // Every --folder value is collected in order. A required option looked up with
            // getValue throws NoSuchElementException when it is absent.
            accountPc(
                api = opt.getValue("--api"),
                serverId = opt.getValue("--server-id"),
                pcToken = opt.getValue("--pc-token"),
                folders = flags.windowed(2).filter { it[0] == "--folder" }.map { it[1] },
                address = opt["--address"] ?: "192.0.2.1:47474",
            )
            return
        }
        "accounte2e" -> {
            accountE2e(
                api = opt.getValue("--api"),
                serverId = opt.getValue("--server-id"),
                pcToken = opt.getValue("--pc-token"),
                tvToken = opt.getValue("--tv-token"),
                file = Paths.get(opt.getValue("--file")),
            )
            return
        }
        "faststart" -> {
            fastStartCheck(
                signal = opt["--signal"] ?: "http://127.0.0.1:47490",
                serverId = opt.getValue("--server"),
                pin = opt.getValue("--pin"),
                path = opt.getValue("--path"),
                tcpStun = opt["--tcp"],
                rounds = opt["--rounds"]?.toInt() ?: 3,
            )
            return
        }
        "testpc" -> {
            testPc(
                folders = flags.windowed(2).filter { it[0] == "--folder" }.map { it[1] },
                signalPort = opt["--port"]?.toInt() ?: 47490,
                paceMbps = opt["--pace"]?.toInt(),
                tcpLoopback = "--tcp" in flags,
            )
            return
        }
        "playfirst" -> {
            playFirstCheck(
                signal = opt["--signal"] ?: "http://127.0.0.1:47490",
                serverId = opt.getValue("--server"),
                pin = opt.getValue("--pin"),
                path = opt.getValue("--path"),
                avgMbps = opt.getValue("--avg").toDouble(),
                at = opt["--at"]?.toInt() ?: 600,
                mbps = opt["--mbps"]?.toDouble() ?: 3.0,
                rounds = opt["--rounds"]?.toInt() ?: 3,
                gap = opt["--gap"]?.toInt() ?: 20,
                tcpStun = opt["--tcp"],
            )
            return
        }
        "ladder" -> {
            ladderCheck(
                signal = opt["--signal"] ?: "http://127.0.0.1:47490",
                serverId = opt.getValue("--server"),
                pin = opt.getValue("--pin"),
                path = opt.getValue("--path"),
                at = opt["--at"]?.toInt() ?: 150,
                count = opt["--count"]?.toInt() ?: 3,
                climb = opt["--climb"]?.toInt() ?: 1,
                capOverride = opt["--cap"]?.toDouble(),
                hdr = "--hdr" in flags,
                tcpStun = opt["--tcp"],
            )
            return
        }
        "restarts" -> {
            restartsCheck(
                signal = opt["--signal"] ?: "http://127.0.0.1:47490",
                serverId = opt.getValue("--server"),
                pin = opt.getValue("--pin"),
                path = opt.getValue("--path"),
                at = opt["--at"]?.toInt() ?: 500,
                rounds = opt["--rounds"]?.toInt() ?: 10,
                cap = opt["--cap"]?.toDouble() ?: 20.0,
                hdr = "--hdr" in flags,
                pauseMs = opt["--pause"]?.toLong() ?: 2000,
            )
            return
        }
        "midfilm" -> {
            midfilmCheck(
                signal = opt["--signal"] ?: "http://127.0.0.1:47490",
                serverId = opt.getValue("--server"),
                pin = opt.getValue("--pin"),
                path = opt.getValue("--path"),
                avgMbps = opt.getValue("--avg").toDouble(),
                at = opt["--at"]?.toInt() ?: 600,
                plan = opt.getValue("--plan").split(',').map {
                    // Each comma-separated item is read as "int:double", so "10:3.5,20:8" becomes
                    // [(10, 3.5), (20, 8.0)].
                    it.substringBefore(':').toInt() to it.substringAfter(':').toDouble()
                },
                pref = opt["--pref"] ?: "auto",
            )
            return
        }
        "tcppunch" -> {
            tcpLab(
                pc = opt["--pc"],
                tv = opt["--tv"],
                rounds = opt["--rounds"]?.toInt() ?: 3,
                mb = opt["--mb"]?.toInt() ?: 32,
                late = opt["--late"]?.toLong() ?: 600,
                trace = "--trace" in flags,
                ways = if (opt["--ways"] == "both") RtcLink.Ways.BOTH else RtcLink.Ways.TCP,
            )
            return
        }
        "serve" -> {
            serve(
                Paths.get(opt.getValue("--file")),
                opt["--port"]?.toInt() ?: 47480,
                opt["--page"]?.let { Paths.get(it).toAbsolutePath().normalize() },
                opt["--bind"] ?: "127.0.0.1",
            )
            return
        }
        "bench" -> {
            bench(
                server = opt.getValue("--server"),
                mb = opt["--mb"]?.toLong() ?: 400,
                check = opt["--file"]?.let { Paths.get(it) },
            )
            return
        }
    }
    // This is reached only when the first argument is missing or matches no mode, because every
    // matched branch returns.
    println(
        "serve --file <video> [--port n] [--page dir] | " +
            "bench --server <url> [--mb n] [--file same-video-to-check]",
    )
}

/**
 * Builds the RTC file server and one catch-all HTTP context, then returns after start. The HTTP
 * server keeps running on its own threads.
 */
private fun serve(file: Path, port: Int, page: Path?, bind: String) {
    // Block size and send ceiling can be overridden at startup with -Drtc.chunk and -Drtc.high.
    val rtc = RtcFileServer(
        file,
        chunk = System.getProperty("rtc.chunk")?.toInt() ?: RtcFileServer.CHUNK,
        high = System.getProperty("rtc.high")?.toInt() ?: RtcFileServer.HIGH,
    )
    // Every POST /rtc/log line is printed and appended here with a timestamp.
    val diag = Paths.get("rtc-log.txt")
    // The second argument is the socket backlog for pending connections.
    val server = HttpServer.create(InetSocketAddress(bind, port), 16)
    // A cached pool gives each exchange its own thread, so a long /file download does not hold up
    // offers or log posts.
    server.executor = Executors.newCachedThreadPool()
    // CORS headers on every response, so pages from other origins can call in.
    server.createContext("/") { ex ->
        try {
            ex.responseHeaders.add("Access-Control-Allow-Origin", "*")
            ex.responseHeaders.add("Access-Control-Allow-Headers", "*")
            // Preflight requests get 204 with no body. The CORS headers added just above still go
            // out with it.
            if (ex.requestMethod == "OPTIONS") return@createContext ex.sendResponseHeaders(204, -1)
            val path = ex.requestURI.path
            when {
                // Dispatch depends on both path and method: a GET to /rtc/offer falls through to
                // the page or 404 branches.
                path == "/rtc/offer" && ex.requestMethod == "POST" -> {
                    val offer = ex.requestBody.readAllBytes().decodeToString()
                    RtcFileServer.log("offer from ${ex.remoteAddress}")
                    // The request body is the client's SDP offer, and the reply body is whatever
                    // rtc.answer returns for it.
                    reply(ex, 200, "application/sdp", rtc.answer(offer).encodeToByteArray())
                }
                path == "/rtc/log" && ex.requestMethod == "POST" -> {
                    val body = ex.requestBody.readAllBytes().decodeToString()
                    // Each entry holds the local time, the sender's IP and the raw body, ending in
                    // one newline.
                    val line = "${LocalDateTime.now()} ${ex.remoteAddress.address.hostAddress} " +
                        body + "\n"
                    print(line)
                    // CREATE with APPEND makes the file on first use and then keeps adding to it.
                    Files.writeString(diag, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                    reply(ex, 204, "text/plain", ByteArray(0))
                }
                path == "/file" -> serveFile(ex, file)
                page != null -> {
                    // An empty path, meaning "/", maps to index.html.
                    val rel = path.removePrefix("/").ifEmpty { "index.html" }
                    // Normalizing removes ".." segments before the startsWith test, which then
                    // rejects any path that resolves outside the page folder.
                    val f = page.resolve(rel).normalize()
                    // Any regular file that does not end in .html is sent as
                    // application/javascript.
                    if (f.startsWith(page) && Files.isRegularFile(f)) reply(
                        ex, 200,
                        if (f.toString().endsWith(".html")) "text/html; charset=utf-8"
                        else "application/javascript",
                        Files.readAllBytes(f),
                    ) else reply(ex, 404, "text/plain", "no".encodeToByteArray())
                }
                else -> reply(ex, 404, "text/plain", "no".encodeToByteArray())
            }
        } catch (e: Exception) {
            // The error is logged, then a 500 carrying its text is attempted.
            RtcFileServer.log("http error: $e")
            // The error reply itself may fail; that failure is ignored.
            runCatching { reply(ex, 500, "text/plain", e.toString().encodeToByteArray()) }
        } finally {
            // Closing in finally releases the exchange on every path, including after a failed
            // reply.
            ex.close()
        }
    }
    server.start()
    println("spike on :$port serving ${file.fileName} (${Files.size(file) / 1_000_000} MB)")
}

/**
 * Sets the content type, sends the status with the exact length and writes the whole body in one
 * call.
 */
private fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
    ex.responseHeaders.set("Content-Type", type)
    // In this API 0 means chunked and -1 means no body, so an empty body must use -1.
    ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    // use closes the body stream, which completes the response.
    if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
}

/**
 * Honors one "bytes=from-to" range or sends the whole file. With size 1000, "bytes=100-" gives 206
 * with 100-999/1000 and 900 bytes, "bytes=0-5000" is clamped to 0-999, and no Range header gives
 * 200 with all 1000 bytes.
 */
private fun serveFile(ex: HttpExchange, file: Path) {
    val size = Files.size(file)
    // Only the first from-to pair is matched. A suffix form like "bytes=-500" does not match, so
    // the whole file is sent.
    val m = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
    val from = m?.groupValues?.get(1)?.toLong() ?: 0
    val to = m?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(size - 1) ?: size - 1
    ex.responseHeaders.set("Content-Type", "video/x-matroska")
    ex.responseHeaders.set("Accept-Ranges", "bytes")
    if (m != null) ex.responseHeaders.set("Content-Range", "bytes $from-$to/$size")
    // The declared length is to-from+1, the same count the copy loop below tries to write.
    ex.sendResponseHeaders(if (m != null) 206 else 200, to - from + 1)
    RandomAccessFile(file.toFile(), "r").use { raf ->
        raf.seek(from)
        val buf = ByteArray(256 * 1024)
        var left = to - from + 1
        ex.responseBody.use { out ->
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                // The copy stops early if the file returns no more bytes before the declared
                // length is reached.
                if (n <= 0) break
                out.write(buf, 0, n)
                left -= n
            }
        }
    }
}

// Signals by POSTing the SDP offer to the server's /rtc/offer and returning the answer.
private fun signalOver(server: String): (String) -> String = { offer ->
    val c = URI("$server/rtc/offer").toURL().openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.outputStream.use { it.write(offer.encodeToByteArray()) }
    c.inputStream.use { it.readAllBytes().decodeToString() }
}

/**
 * mb is decimal megabytes. The RTC reader is closed when its use block ends, and the HTTP
 * comparison runs only after that.
 */
private fun bench(server: String, mb: Long, check: Path?) {
    val runBytes = mb * 1_000_000
    val t0 = System.nanoTime()
    RtcReader.connect(signalOver(server)).use { r ->
        println("connected in ${"%.0f".format((System.nanoTime() - t0) / 1e6)} ms via ${r.route()}")
        // Ten samples are sorted, so index 5 serves as the median and the last one is the worst.
        val rtts = (0 until 10).map { r.ping() }.sorted()
        println("round trip: median ${"%.2f".format(rtts[rtts.size / 2])} ms, worst ${"%.2f".format(rtts.last())} ms")

        // This one-byte open comes before r.size is first read and printed.
        r.open(0, 1)
        println("file: ${r.size / 1_000_000} MB")

        // Throughput: two runs at random offsets.
        val buf = ByteArray(1024 * 1024)
        repeat(2) {
            // Each offset is random within [0, size - runBytes). The lower bound of 1 on the limit
            // makes a file smaller than runBytes always start at 0.
            val from = Random.nextLong(0, maxOf(1, r.size - runBytes))
            r.open(from, runBytes)
            val md5 = MessageDigest.getInstance("MD5")
            val t = System.nanoTime()
            var got = 0L
            while (true) {
                val n = r.read(buf, 0, buf.size)
                // A negative count means the opened range is used up.
                if (n < 0) break
                md5.update(buf, 0, n)
                got += n
            }
            val secs = (System.nanoTime() - t) / 1e9
            val sum = md5.digest().joinToString("") { "%02x".format(it) }
            // The disk hash covers the same start offset and the byte count actually received, so
            // a short read is checked only over what arrived.
            val verdict = check?.let { if (md5Of(it, from, got) == sum) " (same bytes as the disk)" else " (BYTES DIFFER)" } ?: ""
            // Rate is bits over seconds: 400 MB in 4 s is 400e6·8/1e6/4 = 800 Mbit/s.
            println("channel: ${got / 1_000_000} MB in ${"%.2f".format(secs)} s = ${"%.0f".format(got * 8 / 1e6 / secs)} Mbit/s$verdict")
        }

        // Seek latency: time to the first read and to 4 MB at random offsets.
        val first = mutableListOf<Double>()
        val four = mutableListOf<Double>()
        repeat(12) {
            // Offsets are drawn from [0, size - 8 MB), so the file must exceed 8 MB.
            val at = Random.nextLong(0, r.size - 8_000_000)
            val t = System.nanoTime()
            r.open(at)
            var got = 0L
            // The first-byte time is taken right after the first read returns. Reading continues
            // until at least 4 MB has arrived.
            while (got < 4_000_000) { val n = r.read(buf, 0, buf.size); if (got == 0L) first += (System.nanoTime() - t) / 1e6; got += n }
            four += (System.nanoTime() - t) / 1e6
        }
        // With twelve sorted samples, index 6 is used as the median.
        first.sort(); four.sort()
        println("seek: first byte median ${"%.1f".format(first[6])} ms (worst ${"%.1f".format(first.last())}), " +
            "4 MB median ${"%.0f".format(four[6])} ms (worst ${"%.0f".format(four.last())})")
    }

    // The same range over plain HTTP, for comparison.
    val c = URI("$server/file").toURL().openConnection() as HttpURLConnection
    // The HTTP leg always starts at offset 0 and asks for the same byte count as one RTC run.
    c.setRequestProperty("Range", "bytes=0-${runBytes - 1}")
    val t = System.nanoTime()
    var got = 0L
    c.inputStream.use { input -> val b = ByteArray(1024 * 1024); while (true) { val n = input.read(b); if (n < 0) break; got += n } }
    val secs = (System.nanoTime() - t) / 1e9
    println("http:    ${got / 1_000_000} MB in ${"%.2f".format(secs)} s = ${"%.0f".format(got * 8 / 1e6 / secs)} Mbit/s")
}

/**
 * Hashes len bytes starting at from and returns lowercase hex, in the same format bench builds, so
 * the two strings can be compared directly. The loop stops early at end of file.
 */
private fun md5Of(file: Path, from: Long, len: Long): String {
    val md5 = MessageDigest.getInstance("MD5")
    RandomAccessFile(file.toFile(), "r").use { raf ->
        raf.seek(from)
        val b = ByteArray(1024 * 1024)
        var left = len
        while (left > 0) { val n = raf.read(b, 0, minOf(b.size.toLong(), left).toInt()); if (n <= 0) break; md5.update(b, 0, n); left -= n }
    }
    return md5.digest().joinToString("") { "%02x".format(it) }
}
