/*
 * Stand-in for the account server that Belnotia en casa signs in to (the real one is an outside
 * service that cannot be had here). A plain local program: it listens on the loopback only, keeps
 * everything in memory, and sends nothing anywhere. Sign-in codes are printed on its console and
 * nowhere else.
 *
 * Start: stubs/account/run [--port 47600] [--away-max 3]
 *   (or java -cp target/classes:<deps> app.belnotia.stubs.account.AccountStubKt …), then run the
 *   desktop program with --api http://127.0.0.1:47600.
 *
 * The contract (JSON bodies, POST; the token travels in the body, as AccountApi.post sends no
 * header):
 *   /v1/home/signin/start  {email, lang}                 → 200 {sent:true}; prints the 6-digit code.
 *                                                           400 without an email.
 *   /v1/home/signin/verify {email, code, server?, name?} → 200 {token, email}. With server, the token
 *                                                           is that PC's; without, it is a device's
 *                                                           (a TV's) of the same account.
 *                                                           403 wrong or expired code, 429 after 5
 *                                                           wrong tries.
 *   /v1/home/announce      {token, server, name, fingerprint, endpoints, rtc, version}
 *                                                        → 200 {awayMax}; 401 unknown token.
 *   /v1/home/signout       {token}                       → 200 {}; the token is forgotten and its
 *                                                           socket closed.
 *   RTC signalling, as home/rtc/RtcSocket and RtcTestPc.accountE2e expect:
 *   GET  /v1/home/rtc/socket?ping=N  WebSocket, "Authorization: Bearer <PC token>"; 401 unknown
 *        token, 403 a token that belongs to no PC. Text "ping" → "pong". The server sends
 *        {t:"offers", ping, offers:[{session, offer}]}, at once with the offers still waiting and
 *        then with each new one. The PC sends {t:"answer", id, session, answer | error} and gets
 *        {t:"ack", id, status} (200, or 404 for an unknown session).
 *   /v1/home/rtc/offer   {token, server, offer}  → 200 {session}; 401 token, 404 not a PC of that
 *                                                   account, 409 the PC is not listening.
 *   /v1/home/rtc/session {token, session, wait}  → 200 {answer} or 200 {} if none within wait
 *                                                   (≤ 25 s); 502 {error} when the PC could not
 *                                                   answer; 404 unknown session.
 *   /v1/home/rtc/answer  {token, session, answer | error} → 200 {}: the same as the socket's answer,
 *                                                   for a PC whose line dropped meanwhile.
 * The away limit is the one given with --away-max (default 3), returned by every announce.
 */
package app.belnotia.stubs.account

import app.belnotia.core.sync.MiniJson
import org.java_websocket.WebSocket
import org.java_websocket.WebSocketAdapter
import org.java_websocket.WebSocketImpl
import org.java_websocket.drafts.Draft
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.framing.Framedata
import org.java_websocket.handshake.Handshakedata
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

fun main(args: Array<String>) {
    val opt = args.toList().windowed(2, 1, true).associate { it[0] to it.getOrNull(1) }
    val stub = AccountStub(opt["--port"]?.toInt() ?: 47600, opt["--away-max"]?.toInt() ?: 3).start()
    println("[account] stand-in account server on http://127.0.0.1:${stub.port} (away limit ${stub.awayMax})")
    Thread.currentThread().join()
}

class AccountStub(
    port: Int = 0,
    val awayMax: Int = 3,
    private val out: (String) -> Unit = { println(it) },
) {
    private val listener = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = listener.localPort
    private val random = SecureRandom()

    private class Code(val code: String, val until: Long) { @Volatile var wrong = 0 }
    /** A token and what it stands for: a PC when server is set, else a device of the account. */
    private class Token(val email: String, val server: String?)

    /** What a PC last said about itself. */
    data class Presence(
        val server: String, val email: String, val name: String, val fingerprint: String,
        val endpoints: List<String>, val rtc: Boolean, val version: String, val at: Long,
    )

    private class Session(val id: String, val server: String, val tv: String, val offer: String, val at: Long) {
        @Volatile var answer: String? = null
        @Volatile var error: String? = null
        val done = CountDownLatch(1)
    }

    private val codes = ConcurrentHashMap<String, Code>()
    private val tokens = ConcurrentHashMap<String, Token>()
    private val presence = ConcurrentHashMap<String, Presence>()
    private val lines = ConcurrentHashMap<String, Line>()
    private val sessions = ConcurrentHashMap<String, Session>()

    /** The presence a PC last announced, or null. */
    fun presence(server: String): Presence? = presence[server]

    /** Whether the PC of [server] holds an open socket. */
    fun listening(server: String): Boolean = lines[server]?.ws?.isOpen == true

    fun start(): AccountStub {
        Thread({
            while (!listener.isClosed) {
                val s = runCatching { listener.accept() }.getOrNull() ?: continue
                Thread({ serve(s) }, "account-conn").apply { isDaemon = true; start() }
            }
        }, "account-accept").apply { isDaemon = true; start() }
        return this
    }

    fun stop() {
        runCatching { listener.close() }
        lines.values.forEach { it.ws.close(1001, "going away") }
    }

    private fun serve(s: Socket) {
        try {
            s.soTimeout = 30_000
            val input = BufferedInputStream(s.getInputStream())
            val head = readHead(input) ?: return s.close()
            val lines = String(head, StandardCharsets.ISO_8859_1).split("\r\n")
            val (method, target) = lines[0].split(' ').let { (it.getOrNull(0) ?: "") to (it.getOrNull(1) ?: "") }
            val headers = lines.drop(1).filter { ':' in it }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val path = target.substringBefore('?')
            if (method == "GET" && path == SOCKET && headers["upgrade"]?.equals("websocket", true) == true) {
                val t = headers["authorization"]?.removePrefix("Bearer ")?.trim()
                val who = t?.let { tokens[it] }
                when {
                    who == null -> reply(s, 401, mapOf("error" to "token"))
                    who.server == null -> reply(s, 403, mapOf("error" to "not a PC"))
                    else -> {
                        val ping = target.substringAfter("ping=", "").substringBefore('&').toLongOrNull()
                        s.soTimeout = 0
                        Line(s, who.server, t, ping?.takeIf { it in 1..300 }).run(head, input)
                    }
                }
                return
            }
            if (method != "POST") return reply(s, 405, mapOf("error" to "method"))
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            if (length !in 0..262_144) return reply(s, 413, mapOf("error" to "too large"))
            val body = input.readNBytes(length)
            val req = runCatching { MiniJson.parse(String(body, StandardCharsets.UTF_8)) as? Map<*, *> }.getOrNull()
                ?: return reply(s, 400, mapOf("error" to "json"))
            val (code, answer) = route(path, req)
            reply(s, code, answer)
        } catch (e: Exception) {
            runCatching { s.close() }
        }
    }

    private fun route(path: String, req: Map<*, *>): Pair<Int, Map<String, Any?>> {
        fun str(k: String) = req[k] as? String
        return when (path) {
            "/v1/home/signin/start" -> {
                val email = str("email")?.trim()?.lowercase()
                if (email == null || !email.matches(Regex("[^@\\s]+@[^@\\s]+"))) return 400 to mapOf("error" to "email")
                val code = "%06d".format(random.nextInt(1_000_000))
                codes[email] = Code(code, System.currentTimeMillis() + CODE_MS)
                out("[account] sign-in code for $email: $code")
                200 to mapOf("sent" to true)
            }
            "/v1/home/signin/verify" -> {
                val email = str("email")?.trim()?.lowercase() ?: return 400 to mapOf("error" to "email")
                val c = codes[email]
                if (c == null || c.until < System.currentTimeMillis()) return 403 to mapOf("error" to "code")
                if (c.wrong >= 5) return 429 to mapOf("error" to "tries")
                if (str("code")?.trim() != c.code) { c.wrong++; return 403 to mapOf("error" to "code") }
                codes.remove(email)
                val token = hex(32)
                val server = str("server")
                tokens[token] = Token(email, server)
                out("[account] signed in: $email, ${server?.let { "PC $it" } ?: "a device"}, token $token")
                200 to mapOf("token" to token, "email" to email)
            }
            "/v1/home/announce" -> {
                val t = tokens[str("token") ?: ""] ?: return 401 to mapOf("error" to "token")
                val server = str("server") ?: t.server ?: return 400 to mapOf("error" to "server")
                val token = str("token")!!
                if (t.server != server) tokens[token] = Token(t.email, server)
                val p = Presence(server, t.email, str("name") ?: "", str("fingerprint") ?: "",
                    (req["endpoints"] as? List<*>).orEmpty().filterIsInstance<String>(), req["rtc"] == true,
                    str("version") ?: "", System.currentTimeMillis())
                val was = presence.put(server, p)
                if (was?.copy(at = 0) != p.copy(at = 0)) {
                    out("[account] presence: PC $server «${p.name}» of ${p.email}, endpoints ${p.endpoints}, " +
                        "rtc ${if (p.rtc) "listening" else "off"}, version ${p.version}")
                }
                200 to mapOf("awayMax" to awayMax)
            }
            "/v1/home/signout" -> {
                val token = str("token") ?: ""
                val t = tokens.remove(token) ?: return 401 to mapOf("error" to "token")
                t.server?.let { server ->
                    presence.remove(server)
                    lines[server]?.takeIf { it.token == token }?.ws?.close(1000, "signed out")
                }
                out("[account] signed out: ${t.email}${t.server?.let { ", PC $it" } ?: ""}")
                200 to emptyMap()
            }
            "/v1/home/rtc/offer" -> {
                val t = tokens[str("token") ?: ""] ?: return 401 to mapOf("error" to "token")
                val server = str("server") ?: ""
                val offer = str("offer") ?: return 400 to mapOf("error" to "offer")
                if (tokens.values.none { it.server == server && it.email == t.email }) return 404 to mapOf("error" to "server")
                val line = lines[server]?.takeIf { it.ws.isOpen } ?: return 409 to mapOf("error" to "not listening")
                sweep()
                val session = Session(hex(16), server, str("token")!!, offer, System.currentTimeMillis())
                sessions[session.id] = session
                out("[account] offer ${session.id.take(8)} for PC $server")
                line.offers(listOf(session))
                200 to mapOf("session" to session.id)
            }
            "/v1/home/rtc/session" -> {
                val s = sessions[str("session") ?: ""] ?: return 404 to mapOf("error" to "session")
                if (s.tv != str("token")) return 401 to mapOf("error" to "token")
                val wait = ((req["wait"] as? Number)?.toLong() ?: 0L).coerceIn(0L, 25L)
                s.done.await(wait, TimeUnit.SECONDS)
                s.error?.let { return 502 to mapOf("error" to it) }
                200 to (s.answer?.let { mapOf("answer" to it) } ?: emptyMap())
            }
            "/v1/home/rtc/answer" -> {
                val t = tokens[str("token") ?: ""]?.takeIf { it.server != null } ?: return 401 to mapOf("error" to "token")
                answer(t.server!!, req) to emptyMap()
            }
            else -> 404 to mapOf("error" to "not found")
        }
    }

    /** Takes a PC's answer (or error) for one of its sessions; gives the status to acknowledge. */
    private fun answer(server: String, m: Map<*, *>): Int {
        val s = sessions[m["session"] as? String ?: ""]?.takeIf { it.server == server } ?: return 404
        val a = m["answer"] as? String
        if (a != null) s.answer = a else s.error = m["error"] as? String ?: "no answer"
        s.done.countDown()
        out("[account] ${if (a != null) "answer" else "error"} for offer ${s.id.take(8)} from PC $server")
        return 200
    }

    private fun sweep() {
        val old = System.currentTimeMillis() - SESSION_MS
        sessions.values.removeIf { it.at < old }
    }

    /** One PC's WebSocket: Java-WebSocket's engine on a socket read and written here. */
    private inner class Line(private val sock: Socket, val server: String, val token: String, private val ping: Long?) :
        WebSocketAdapter() {
        val ws = WebSocketImpl(this, listOf<Draft>(Draft_6455()))

        fun run(head: ByteArray, input: InputStream) {
            Thread({
                try {
                    val o = sock.getOutputStream()
                    while (true) {
                        val b = ws.outQueue.poll(200, TimeUnit.MILLISECONDS)
                        if (b != null) {
                            val bytes = ByteArray(b.remaining()).also { b.get(it) }
                            o.write(bytes); o.flush()
                        } else if (ws.isClosed || sock.isClosed) break
                    }
                } catch (_: Exception) {
                } finally {
                    runCatching { sock.close() }
                }
            }, "account-ws-write").apply { isDaemon = true; start() }
            try {
                ws.decode(ByteBuffer.wrap(head))
                val buf = ByteArray(16384)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    ws.decode(ByteBuffer.wrap(buf, 0, n))
                }
            } catch (_: Exception) {
            } finally {
                ws.eot()
            }
        }

        fun offers(list: List<Session>) {
            val m = LinkedHashMap<String, Any?>()
            m["t"] = "offers"
            ping?.let { m["ping"] = it }
            m["offers"] = list.map { mapOf("session" to it.id, "offer" to it.offer) }
            runCatching { ws.send(MiniJson.write(m)) }
        }

        override fun onWebsocketOpen(conn: WebSocket, d: Handshakedata) {
            lines.put(server, this)?.ws?.close(1000, "replaced")
            out("[account] PC $server listening for offers")
            sweep()
            offers(sessions.values.filter { it.server == server && it.done.count > 0 }.sortedBy { it.at })
        }

        override fun onWebsocketMessage(conn: WebSocket, message: String) {
            if (message == "ping") { runCatching { ws.send("pong") }; return }
            val m = runCatching { MiniJson.parse(message) as? Map<*, *> }.getOrNull() ?: return
            if (m["t"] == "answer") {
                val status = answer(server, m)
                runCatching { ws.send(MiniJson.write(mapOf("t" to "ack", "id" to m["id"], "status" to status))) }
            }
        }

        override fun onWebsocketMessage(conn: WebSocket, blob: ByteBuffer) {}

        override fun onWebsocketClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
            if (lines.remove(server, this)) out("[account] PC $server stopped listening ($code $reason)")
        }

        override fun onWebsocketClosing(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
        override fun onWebsocketCloseInitiated(conn: WebSocket, code: Int, reason: String) {}
        override fun onWebsocketError(conn: WebSocket, ex: Exception) {}
        override fun onWriteDemand(conn: WebSocket) {}
        override fun onWebsocketPong(conn: WebSocket, f: Framedata) {}
        override fun getLocalSocketAddress(conn: WebSocket) = sock.localSocketAddress as InetSocketAddress
        override fun getRemoteSocketAddress(conn: WebSocket) = sock.remoteSocketAddress as InetSocketAddress
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun reply(s: Socket, code: Int, body: Map<String, Any?>) {
        val b = MiniJson.write(body).toByteArray(StandardCharsets.UTF_8)
        val head = "HTTP/1.1 $code ${REASONS[code] ?: "Status"}\r\nContent-Type: application/json\r\n" +
            "Content-Length: ${b.size}\r\nConnection: close\r\n\r\n"
        s.getOutputStream().run { write(head.toByteArray(StandardCharsets.ISO_8859_1)); write(b); flush() }
        s.close()
    }

    /** The request head up to the blank line, at most 16 KiB; null on EOF or overflow. */
    private fun readHead(input: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        var last = 0
        while (out.size() < 16_384) {
            val c = input.read()
            if (c < 0) return null
            out.write(c)
            last = (last shl 8) or c
            if (last == 0x0d0a0d0a) return out.toByteArray()
        }
        return null
    }

    companion object {
        const val SOCKET = "/v1/home/rtc/socket"
        const val CODE_MS = 10 * 60_000L
        const val SESSION_MS = 60_000L
        private val REASONS = mapOf(200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden",
            404 to "Not Found", 405 to "Method Not Allowed", 409 to "Conflict", 413 to "Payload Too Large",
            429 to "Too Many Requests", 502 to "Bad Gateway")
    }
}
