/*
 * Waits for TVs through the account: while the PC holds an account token it keeps one RtcSocket
 * open to the account's server and answers each offer that arrives on it, one worker per offer,
 * through the TCP answer (which also prepares a punch) or the RTC host alone. The answer goes back
 * over the socket, or by a plain post when the line dropped meanwhile; only then is the punch
 * started. Without a token, or after the account refused it, it waits for a new one.
 */
package app.belnotia.home.rtc

import app.belnotia.home.AccountApi
import app.belnotia.home.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * The PC side of the account's signalling: listens for offers and answers them.
 */
class RtcAnswerer(
    private val token: () -> String?,
    private val api: AccountApi,
    private val host: RtcHost,
    private val tcp: TcpAnswer? = null,
) {
    private val socket = RtcSocket(api.bases)

    /** True while the line to the account is open, so TVs can reach this PC. */
    val listening: Boolean get() = socket.open

    // Sessions already taken, with when: the account may push an offer again after a reconnect.
    private val taken = ConcurrentHashMap<String, Long>()

    @Volatile private var running = false
    @Volatile private var thread: Thread? = null

    fun start() {
        running = true
        thread = Thread({ loop() }, "rtc-answerer").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        socket.close()
        thread?.interrupt()
        host.close()
    }

    private fun loop() {
        var backoff = MIN_BACKOFF_MS
        // The token the account refused; nothing is tried again until the token changes.
        var refused: String? = null
        try {
            while (running) {
                val t = token()
                if (t == null || t == refused || api.bases.isEmpty()) {
                    Thread.sleep(IDLE_MS)
                    continue
                }
                when (val end = socket.run(t) { offers -> offers.forEach { take(t, it) } }) {
                    RtcSocket.End.SignedOut -> {
                        Log.warn("rtc: the account's server does not accept this PC's token")
                        refused = t
                    }
                    RtcSocket.End.Missing -> {
                        Log.warn("rtc: the account's server has no socket for this PC")
                        Thread.sleep(MAX_BACKOFF_MS)
                    }
                    is RtcSocket.End.Unreachable -> {
                        Log.warn("rtc: the account's server is unreachable (${end.why}); again in ${backoff / 1000} s")
                        Thread.sleep(backoff)
                        backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
                    }
                    is RtcSocket.End.Closed -> {
                        if (!running) break
                        Log.info("rtc: the socket to the account's server closed (${end.code} ${end.reason})")
                        // A line that held a while reconnects at once; one that drops at once
                        // backs off.
                        if (end.openMs > MAX_BACKOFF_MS) backoff = MIN_BACKOFF_MS
                        Thread.sleep(backoff)
                        backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
                    }
                }
            }
        } catch (_: InterruptedException) {
        }
    }

    /** Hands one offer to a worker of its own: an answer takes seconds of gathering. */
    private fun take(token: String, offer: Map<*, *>) {
        val session = offer["session"] as? String ?: return
        val sdp = offer["offer"] as? String ?: return
        val now = System.currentTimeMillis()
        taken.values.removeIf { now - it > FORGET_MS }
        if (taken.putIfAbsent(session, now) != null) return
        Thread({ answer(token, session, sdp) }, "rtc-answer").apply { isDaemon = true; start() }
    }

    private fun answer(token: String, session: String, offer: String) {
        val t0 = System.currentTimeMillis()
        val a = runCatching { tcp?.answer(offer) ?: TcpAnswer.Answer(host.answer(offer), null) }
        val reply = a.fold(
            { mapOf("t" to "answer", "session" to session, "answer" to it.sdp) },
            { mapOf("t" to "answer", "session" to session, "error" to (it.message ?: it.javaClass.simpleName)) },
        )
        // The socket first; when its line dropped meanwhile, the same answer by post.
        val status = socket.request(reply)
            ?: api.post(ANSWER, reply - "t" + ("token" to token))?.first
        val answer = a.getOrElse {
            Log.warn("rtc: could not answer a TV: ${it.message}")
            return
        }
        if (status !in 200..299) {
            Log.warn("rtc: the answer to a TV did not reach the account's server (${status ?: "no answer"})")
            return
        }
        Log.info("rtc: answered a TV in ${System.currentTimeMillis() - t0} ms")
        // The punch starts only once the answer has left.
        answer.go()
    }

    companion object {
        private const val ANSWER = "/v1/home/rtc/answer"
        private const val IDLE_MS = 3_000L
        private const val MIN_BACKOFF_MS = 2_000L
        private const val MAX_BACKOFF_MS = 60_000L
        private const val FORGET_MS = 10 * 60_000L
    }
}
