/*
 * The server the TVs talk to, plain HTTP or HTTPS on one port. Every API route sits under
 * /belnotia/v1: /info and the pairing routes need no token but a fitting Origin (PairOrigin); the
 * rest need the token of a paired TV. /library answers the snapshot with an ETag and gzip, /file
 * streams through FileServe, /play and /hls go to StreamRoutes, /pc and /pc/power to PcPower.
 * Film reads are counted with PcPower.reading, or readingAway when the request came from outside
 * (the RTC tunnel marks it, or the peer is not on our networks), and readers from outside beyond the
 * limit get the away_full refusal. Paths outside the API go to the LocalApi on the plain server.
 * Each request runs on a pool thread, every failure answers 500, and the exchange is always closed.
 */
package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import app.belnotia.core.home.PcState
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.net.BindException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext

/**
 * El servidor de las teles: identidad, emparejamiento, biblioteca, archivos,
 * reproducción y estado del PC.
 */
class HomeServer(
    private val store: StateStore,
    private val library: Library,
    private val pairing: Pairing,
    private val name: String,
    private val version: String,
    /** The port asked for; 0 lets the system choose. */
    private val wanted: Int,
    /** The address to bind; null binds every address. */
    private val bind: InetAddress? = null,
    /** With a context the server speaks HTTPS. */
    private val ssl: SSLContext? = null,
    /** The TLS pin and port, once the HTTPS server is up. */
    private val secure: () -> Secure? = { null },
    transcoder: Transcoder? = null,
    private val power: PcPower = PcPower(store, name, version),
) {
    private val routes = StreamRoutes(transcoder) { raw -> fileAt(raw) }
    @Volatile private var server: HttpServer? = null
    @Volatile private var pool: ExecutorService? = null
    @Volatile private var local: LocalApi? = null

    /** The port bound, or 0 before start. */
    @Volatile var port: Int = 0
        private set

    /**
     * Binds and starts serving; gives the port. A busy fixed port steps up to the next ones, at
     * most [STEPS] times; port 0 takes whatever the system gives.
     */
    fun start(): Int {
        var tried = wanted
        var s: HttpServer
        while (true) {
            val at = InetSocketAddress(bind, tried)
            try {
                s = if (ssl != null) HttpsServer.create(at, 64).apply { httpsConfigurator = HttpsConfigurator(ssl) }
                else HttpServer.create(at, 64)
                break
            } catch (e: BindException) {
                if (wanted == 0 || tried - wanted >= STEPS || tried >= 65535) throw e
                Log.warn("port $tried is taken, trying ${tried + 1}")
                tried++
            }
        }
        val n = AtomicInteger()
        val threads = Executors.newCachedThreadPool { r ->
            Thread(r, "${if (ssl != null) "https" else "http"}-${n.incrementAndGet()}").apply { isDaemon = true }
        }
        s.executor = threads
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        pool = threads
        port = s.address.port
        return port
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    /** The desktop window's API; only the plain server serves it. */
    fun setLocal(api: LocalApi) {
        local = api
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath ?: "/"
            if (path == BelnotiaHome.API || path.startsWith(BelnotiaHome.API + "/")) api(ex, path.removePrefix(BelnotiaHome.API))
            else {
                val l = local
                if (l != null && ssl == null) l.handle(ex, path)
                else Http.send(ex, 404, NOT_FOUND)
            }
        } catch (e: IOException) {
            // La tele colgó a mitad de respuesta.
        } catch (t: Throwable) {
            Log.warn("server: ${ex.requestMethod} ${ex.requestURI.rawPath} failed: $t")
            runCatching { Http.send(ex, 500, """{"error":"internal"}""") }
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, route: String) {
        Http.cors(ex)
        val method = ex.requestMethod.uppercase()
        if (method == "OPTIONS") {
            ex.sendResponseHeaders(204, -1); return
        }
        if (PairOrigin.guarded(route) &&
            !PairOrigin.allowed(ex.requestHeaders.getFirst("Origin"), fromSelf(ex.remoteAddress.address), port)) {
            Http.send(ex, 403, """{"error":"origin"}"""); return
        }
        when {
            route == "/info" -> if (method != "GET") notAllowed(ex) else info(ex)
            route == "/pair" -> if (method != "POST") notAllowed(ex) else pairOpen(ex)
            route.startsWith("/pair/") -> pairStep(ex, method, route.removePrefix("/pair/"))
            else -> withTv(ex, method, route)
        }
    }

    private fun info(ex: HttpExchange) {
        val s = secure()
        val out = linkedMapOf<String, Any?>(
            "id" to store.get().serverId,
            "name" to name,
            "version" to version,
            "v" to BelnotiaHome.VERSION,
        )
        if (s != null) {
            out["fp"] = s.fingerprint
            out["tls"] = s.port
        }
        Http.send(ex, 200, Json.write(out))
    }

    /** POST /pair {device, model, commit}: opens a request and gives its id. */
    private fun pairOpen(ex: HttpExchange) {
        val req = body(ex) ?: return
        val commit = req["commit"] as? String
        if (commit == null) {
            Http.send(ex, 400, """{"error":"commit"}"""); return
        }
        val id = pairing.open(req["device"] as? String ?: "", req["model"] as? String ?: "", commit)
        if (id == null) {
            Http.send(ex, 429, """{"error":"busy"}"""); return
        }
        Http.send(ex, 200, Json.write(mapOf("request" to id, "expires" to Pairing.TTL_MS / 1_000)))
    }

    /** POST /pair/<id> {nonce} reveals the nonce; GET /pair/<id> polls for the answer. */
    private fun pairStep(ex: HttpExchange, method: String, id: String) {
        when (method) {
            "POST" -> {
                val req = body(ex) ?: return
                if (pairing.reveal(id, req["nonce"] as? String ?: "") == null) {
                    Http.send(ex, 404, """{"error":"unknown"}"""); return
                }
                Http.send(ex, 200, """{"state":"waiting"}""")
            }
            "GET" -> when (val p = pairing.poll(id)) {
                Pairing.Poll.Waiting -> Http.send(ex, 202, """{"state":"waiting"}""")
                Pairing.Poll.Denied -> Http.send(ex, 403, """{"state":"denied"}""")
                Pairing.Poll.Gone -> Http.send(ex, 404, """{"error":"unknown"}""")
                is Pairing.Poll.Approved -> Http.send(ex, 200, Json.write(mapOf(
                    "state" to "approved", "token" to p.token, "id" to store.get().serverId, "name" to name,
                )))
            }
            else -> notAllowed(ex)
        }
    }

    /** The routes for paired TVs: the token must be one of theirs. */
    private fun withTv(ex: HttpExchange, method: String, route: String) {
        val known = route == "/library" || route.startsWith("/file/") || route.startsWith("/play/") ||
            route.startsWith("/hls/") || route == PcState.ROUTE || route == PcState.POWER
        if (!known) {
            Http.send(ex, 404, NOT_FOUND); return
        }
        val tv = tvOf(Http.token(ex))
        if (tv == null) {
            Http.send(ex, 401, """{"error":"token"}"""); return
        }
        val token = tv.token
        seen(tv)
        val away = away(ex)
        val film = PcPower.isFilm(route)
        if (away && !film) {
            power.awayRefusal(token)?.let { Http.send(ex, 429, it); return }
        }
        val get = method == "GET"
        val read = method == "GET" || method == "HEAD"
        val serve: () -> Unit = when {
            route == "/library" && get -> { { library(ex) } }
            route.startsWith("/file/") && read -> { { file(ex, route.removePrefix("/file/")) } }
            route.startsWith("/play/") && get -> { { routes.play(ex, route.removePrefix("/play/"), token) } }
            route.startsWith("/hls/") && read -> { { routes.hls(ex, route.removePrefix("/hls/"), token) } }
            route == PcState.ROUTE && get -> { { Http.send(ex, 200, PcState.json(power.status(tv, ex.remoteAddress.address))) } }
            route == PcState.POWER && method == "POST" -> { {
                val q = ex.requestURI.rawQuery
                val (code, body) = power.power(tv, PcState.Action.of(Http.query(q, "do")), Http.query(q, "force") == "1")
                Http.send(ex, code, body)
            } }
            else -> { notAllowed(ex); return }
        }
        when {
            !film -> serve()
            away -> power.readingAway(token, serve)?.let { Http.send(ex, 429, it) }
            else -> power.reading(token, serve)
        }
    }

    private fun library(ex: HttpExchange) {
        val snap = library.snapshot
        val etag = "\"${snap.generation}\""
        val h = ex.responseHeaders
        h["ETag"] = etag
        h["Cache-Control"] = "no-cache"
        h["Vary"] = "Accept-Encoding"
        val asked = ex.requestHeaders.getFirst("If-None-Match")
        if (asked != null && asked.split(',').any { it.trim().removePrefix("W/") == etag }) {
            ex.sendResponseHeaders(304, -1); return
        }
        val gzip = ex.requestHeaders.getFirst("Accept-Encoding")?.contains("gzip", ignoreCase = true) == true
        if (gzip) h["Content-Encoding"] = "gzip"
        Http.sendBytes(ex, 200, "application/json; charset=utf-8", if (gzip) snap.gzip else snap.json)
    }

    private fun file(ex: HttpExchange, rest: String) {
        val f = fileAt(rest.split('/'))
        if (f == null) Http.send(ex, 404, NOT_FOUND) else FileServe.serve(ex, f)
    }

    /**
     * The file a path names: the root id of a shared folder, then the percent-encoded names under
     * it. Null for an unknown root, a forbidden name, anything that resolves (links included)
     * outside the folder, or what is not a regular file.
     */
    internal fun fileAt(raw: List<String>): Path? {
        if (raw.size < 2) return null
        val folder = store.get().folders.firstOrNull { BelnotiaHome.rootId(it) == raw[0] } ?: return null
        val names = raw.drop(1).map { Http.pctDecode(it) ?: return null }
        if (names.any { n -> n.isEmpty() || n == "." || n == ".." || n.any { it in "/\\:\u0000" } }) return null
        return runCatching {
            val root = Paths.get(folder).toRealPath()
            val real = names.fold(root) { p, n -> p.resolve(n) }.toRealPath()
            real.takeIf { it.startsWith(root) && it != root && Files.isRegularFile(it) }
        }.getOrNull()
    }

    /** The paired TV holding [token], compared in constant time; null for none. */
    private fun tvOf(token: String?): Tv? {
        val t = token?.toByteArray(StandardCharsets.UTF_8) ?: return null
        var found: Tv? = null
        store.get().tvs.forEach { if (MessageDigest.isEqual(it.token.toByteArray(StandardCharsets.UTF_8), t)) found = it }
        return found
    }

    /** Stamps the TV's last visit, at most once a minute so the state is not rewritten per request. */
    private fun seen(tv: Tv) {
        val now = System.currentTimeMillis()
        if (now - tv.lastSeen < SEEN_MS) return
        store.update { s -> s.copy(tvs = s.tvs.map { if (it.token == tv.token) it.copy(lastSeen = now) else it }) }
    }

    /**
     * A request from outside: marked so by the RTC tunnel, or from a peer on none of our
     * networks (the HTTPS port reached through the router).
     */
    private fun away(ex: HttpExchange): Boolean {
        if (ex.requestHeaders.getFirst(PcPower.WAY_HEADER).equals("away", ignoreCase = true)) return true
        return !onOurNetworks(ex.remoteAddress.address)
    }

    private fun onOurNetworks(a: InetAddress): Boolean {
        if (a.isLoopbackAddress || a.isLinkLocalAddress || a.isSiteLocalAddress) return true
        // IPv6 unique local addresses, fc00::/7.
        if (a is Inet6Address && (a.address[0].toInt() and 0xfe) == 0xfc) return true
        return runCatching {
            NetworkInterface.networkInterfaces().anyMatch { nif ->
                nif.interfaceAddresses.any { ia -> ia.address.javaClass == a.javaClass && samePrefix(ia.address, a, ia.networkPrefixLength.toInt()) }
            }
        }.getOrDefault(false)
    }

    private fun samePrefix(x: InetAddress, y: InetAddress, bits: Int): Boolean {
        val a = x.address
        val b = y.address
        if (a.size != b.size || bits <= 0 || bits > a.size * 8) return false
        for (i in 0 until bits) {
            val m = 0x80 ushr (i % 8)
            if ((a[i / 8].toInt() and m) != (b[i / 8].toInt() and m)) return false
        }
        return true
    }

    /** This machine: loopback, or one of its own addresses. */
    private fun fromSelf(a: InetAddress): Boolean =
        a.isLoopbackAddress || runCatching { NetworkInterface.getByInetAddress(a) != null }.getOrDefault(false)

    /** The JSON body of a POST, at most 4 KiB; null (after answering 400) when unreadable. */
    private fun body(ex: HttpExchange): Map<String, Any?>? {
        val m = runCatching { Json.parse(String(ex.requestBody.readAll(4096), StandardCharsets.UTF_8)) as? Map<*, *> }.getOrNull()
        if (m == null) {
            Http.send(ex, 400, """{"error":"body"}"""); return null
        }
        return m.entries.associate { (k, v) -> k.toString() to v }
    }

    private fun notAllowed(ex: HttpExchange) = Http.send(ex, 405, """{"error":"method"}""")

    companion object {
        private const val NOT_FOUND = """{"error":"not found"}"""
        /** How far a busy fixed port steps up. */
        private const val STEPS = 20
        private const val SEEN_MS = 60_000L
    }
}
