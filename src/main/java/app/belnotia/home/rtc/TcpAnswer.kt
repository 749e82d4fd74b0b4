/*
 * Answers a Connect offer through the RTC host and, in parallel, prepares a TCP hole punch toward
 * the TV when the offer carries an endpoint with a nonce. STUN runs on a daemon thread and writes
 * into a future, which answer waits on with STUN_BUDGET_MS. The PC's STUN-seen endpoint is written
 * into the answer SDP. The returned Answer holds a closure that punches and hands the connected
 * TLS socket to host.serve. The first instance to be constructed installs SharedPorts and logs the
 * outcome.
 */
package app.belnotia.home.rtc

import app.belnotia.core.home.TcpPunch
import app.belnotia.core.home.TcpWire
import app.belnotia.home.Log
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * The PC side of the TCP channel: reads a Connect offer, prepares the punch
 * port through STUN, and — once the answer has left — starts looking for
 * the TV.
 */
class TcpAnswer(
    private val host: RtcHost,
    private val tls: SSLContext,
    /** The PC's local address for the punch, or null. */
    private val local: InetAddress? = null,
    private val stun: List<String> = TcpWire.STUN,
) {
    /**
     * Answer an offer. Returns the SDP to send and the punch to run once it
     * has left; a punched connection is served through [RtcHost.serve].
     */
    fun answer(offer: String, timeoutMs: Long = 10_000L): Answer {
        // Only an offer that carries a TCP endpoint with a nonce is punched.
        val endpoint = TcpWire.endpoint(offer)
            ?.takeIf { it.nonce != null }

        // Started before the SDP exists, so STUN runs while the answer is
        // being made.
        val mine = endpoint?.let {
            CompletableFuture<TcpPunch.PcSide?>().also { f ->
                Thread({
                    // A failed prepare completes the future with null rather than exceptionally,
                    // and that null is later reported as no STUN answer.
                    f.complete(
                        runCatching {
                            TcpPunch.PcSide.prepare(stun, local, STUN_BUDGET_MS)
                        }.getOrNull(),
                    )
                }, "tcp-stun").apply { isDaemon = true; start() }
            }
        }

        // This runs on the calling thread while the STUN thread works, so the two overlap.
        val sdp = host.answer(offer, timeoutMs)
        val side = mine?.let { TcpPunch.await(it, STUN_BUDGET_MS) }
        // With no punchable endpoint, mine was null and no thread was started, so the plain SDP is
        // returned.
        if (endpoint == null) return Answer(sdp, null)
        if (side == null) {
            Log.info("rtc: the TV offered TCP, but no STUN server answered this PC over TCP")
            return Answer(sdp, null)
        }

        // Equal ports mean the router kept the local port when it mapped it. For example, local
        // 50000 seen as 50000 is kept, while local 50000 seen as 61234 was remapped.
        val kept = side.seen.port == side.seen.localPort
        Log.info(
            "rtc: TCP punch port ${side.seen.localPort}, seen as port ${side.seen.port}" +
                (if (kept) " (kept by the router)" else ""),
        )
        // Nothing is punched until go calls this closure, after the answer has been sent.
        return Answer(TcpWire.withEndpoint(sdp, side.endpoint)) {
            val t0 = System.currentTimeMillis()
            val f = side.punch(endpoint, tls)
            f.whenComplete { socket: SSLSocket?, e: Throwable? ->
                val a = side.attempts
                // If attempts is null, the suffix is empty. Otherwise 5 attempts with 2 refused
                // binds gives "; 5 attempt(s), 2 could not share the port".
                val tries = a?.let {
                    "; ${it.attempts} attempt(s)" +
                        if (it.refusedBinds > 0)
                            ", ${it.refusedBinds} could not share the port"
                        else ""
                } ?: ""
                if (socket != null) {
                    // The offset is the connected port minus the TV's offered port. For example,
                    // 40012 against 40000 logs 12.
                    Log.info(
                        "rtc: TCP punched to a TV in " +
                            "${System.currentTimeMillis() - t0} ms " +
                            "(port ${socket.port}, ${socket.port - endpoint.port} after " +
                            "the one STUN saw$tries)",
                    )
                    host.serve(socket)
                } else
                    // Not fatal: the answer has left, so the channel may
                    // still open.
                    Log.info(
                        "rtc: no TCP connection to the TV (${e?.cause?.message ?: e?.message}" +
                            "$tries); the channel may still open",
                    )
            }
        }
    }

    class Answer(
        /** The SDP that answers the offer, to be posted. */
        val sdp: String,
        /** Run this once the answer has left. Null when there is no punch
         *  at all. */
        private val punch: (() -> Unit)?,
    ) {
        /**
         * When there is no punch, go does nothing.
         */
        fun go() { punch?.invoke() }
    }

    companion object {
        /** How long the PC waits for a STUN answer before it gives TCP up. */
        const val STUN_BUDGET_MS = 3000L

        @Volatile private var told = false
    }

    /**
     * SharedPorts caches its own install result, so this flag only keeps the log line to a single
     * instance.
     */
    init {
        // Logged once, by whichever instance comes first.
        if (!told) {
            told = true
            Log.info("rtc: TCP punch port: ${SharedPorts.install()}")
        }
    }
}
