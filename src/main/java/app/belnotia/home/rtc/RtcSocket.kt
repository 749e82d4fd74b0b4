/*
 * Keeps one WebSocket open to the first of several base addresses that accepts it, sends a ping on
 * a timer, and treats a missing pong as a dead line. The listener feeds offers to a callback,
 * completes the waiting command acks, and wakes the ping loop through shared queues and atomics
 * that exist only for one call of run. Outside callers use request and close while run blocks.
 * Once run returns, current is null, so request fails at once until run is called again.
 */
package app.belnotia.home.rtc

import app.belnotia.home.Json
import app.belnotia.home.Log
import app.belnotia.home.VERSION

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.net.http.WebSocketHandshakeException
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The TV's line to the account's server.
 *
 * One WebSocket that carries offers from the server and acks for the
 * commands sent with [request]. It keeps no cache and no list, and the [run]
 * thread is the only writer of [current].
 */
class RtcSocket(
    private val bases: List<String>,
    private val pingMs: Long = PING_MS,
    private val pongWaitMs: Long = PONG_WAIT_MS,
) {
    /** Why [run] ended. */
    sealed interface End {
        /**
         * openMs is how long the line stayed open; it is 0 when close came before the ping loop
         * started.
         */
        data class Closed(val code: Int, val reason: String, val openMs: Long) : End
        /**
         * why holds the last connect failure seen, or the text for an empty base list.
         */
        data class Unreachable(val why: String) : End

        /** The server refused the handshake with a 401: the token is not accepted. */
        data object SignedOut : End

        /** The server refused the handshake with anything other than a 401. */
        data object Missing : End
    }

    /**
     * Set only once a socket is open and cleared when run ends; request, close and open read it
     * from other threads.
     */
    @Volatile
    private var current: WebSocket? = null

    /**
     * close sets this before it reads current, and run sets current before it reads this, so at
     * least one of them sees the other and says goodbye.
     */
    @Volatile
    private var quitting = false

    /** The wake queue of the running loop, set before current so close can rouse a sleep. */
    @Volatile
    private var rouse: LinkedBlockingQueue<Unit>? = null

    /** Index of the base that answered last, tried first on the next connect. */
    @Volatile
    private var preferred = 0

    /**
     * Shared by every connect; each handshake also sets its own 10 s connect timeout.
     */
    private val client = HttpClient
        .newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /**
     * The first id handed out is 1, because incrementAndGet runs before use.
     */
    private val ids = AtomicInteger()

    /** Expected command acks, keyed by the request id we assigned. */
    private val acks = ConcurrentHashMap<Int, CompletableFuture<Int>>()

    /** Serializes sends; they may come from any thread. */
    private val sendLock = Any()

    /**
     * Only true while run holds an open socket.
     */
    val open: Boolean get() = current != null

    /**
     * Hold one socket open until it drops, the ping goes unanswered past
     * [pongWaitMs], or [close] is called. Blocks: run it on the TV's signaling
     * thread. [onOffers] is called from the socket's listener.
     */
    fun run(
        token: String,
        onOffers: (List<Map<*, *>>) -> Unit,
    ): End {
        // Completed only once: the first of onClose or onError wins, and later completions are
        // ignored.
        val ended = CompletableFuture<Pair<Int, String>>()
        // A literal pong releases the waiter
        val pongs = Semaphore(0)
        // The ping interval in ms; the server may change it with an offers message.
        val ping = AtomicLong(pingMs)
        // Long.MAX_VALUE means no ping is scheduled yet; the time is an absolute wall clock in ms.
        val due = AtomicLong(Long.MAX_VALUE)
        // Wakes the loop when [due] moves or the line ends.
        val wake = LinkedBlockingQueue<Unit>()
        // Built again on each run, so its buffer and the shared locals never outlive one line.
        val listener =
            object : WebSocket.Listener {
                // The listener gets its next message only after it calls request(1), so no two
                // calls touch this buffer at once.
                private val text = StringBuilder()

                override fun onOpen(ws: WebSocket) = ws.request(1)

                // Accumulate until `last`: a big message may arrive in fragments
                override fun onText(
                    ws: WebSocket,
                    data: CharSequence,
                    last: Boolean,
                ): CompletionStage<*>? {
                    text.append(data)
                    if (last) {
                        val msg = text.toString()
                        // Cleared before parsing, so a message that fails to parse cannot leak
                        // into the next one.
                        text.setLength(0)
                        when (msg) {
                            // Only an exact text frame reading pong counts; anything else is
                            // parsed as JSON.
                            PONG -> {
                                pongs.release()
                            }

                            else ->
                                // A bad message is logged and skipped; it does
                                // not end the line
                                runCatching {
                                    (Json.parse(msg) as? Map<*, *>)?.let { m ->
                                        when (m["t"]) {
                                            "offers" -> {
                                                (m["ping"] as? Number)?.toLong()?.let { p ->
                                                    if (p in 1..300) {
                                                        // The server gives seconds, for example 30 gives
                                                        // 30000 ms; values outside 1..300 leave the interval
                                                        // unchanged.
                                                        ping.set(p * 1000)
                                                        // Reschedules the next ping from now, and the wake
                                                        // below makes the loop recompute its wait.
                                                        due.set(System.currentTimeMillis() + ping.get())
                                                        wake.offer(Unit)
                                                    }
                                                }
                                                // A missing list becomes an empty call, and items
                                                // that are not maps are dropped.
                                                onOffers(((m["offers"] as? List<*>) ?: emptyList<Any?>()).mapNotNull { it as? Map<*, *> })
                                            }

                                            "ack" -> {
                                                (m["id"] as? Number)?.let { id ->
                                                    acks.remove(id.toInt())?.complete(
                                                        (m["status"] as? Number)?.toInt() ?: 0,
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }.exceptionOrNull()?.let { Log.warn("rtc: a message from the account's server: ${it.message}") }
                        }
                    }
                    // Asks for the next message even after a bad one; without it the listener
                    // would hear nothing more.
                    ws.request(1)
                    return null
                }

                // Binary frames are discarded, but the next message is still requested.
                override fun onBinary(
                    ws: WebSocket,
                    data: ByteBuffer,
                    last: Boolean,
                ): CompletionStage<*>? {
                    ws.request(1)
                    return null
                }

                override fun onClose(
                    ws: WebSocket,
                    code: Int,
                    reason: String,
                ): CompletionStage<*>? {
                    // Both onClose and onError release pongs and wake the loop, so a pending pong
                    // wait or sleep returns at once and the loop sees the end.
                    ended.complete(code to reason)
                    pongs.release()
                    wake.offer(Unit)
                    return null
                }

                override fun onError(
                    ws: WebSocket,
                    error: Throwable,
                ) {
                    // 1006 is the WebSocket code for an abnormal closure with no close frame.
                    ended.complete(1006 to (error.message ?: error.javaClass.simpleName))
                    pongs.release()
                    wake.offer(Unit)
                }
            }

        // connect returns either an open WebSocket or an End, so any other result is returned to
        // the caller as the End.
        val c = connect(token, listener)
        val ws =
            when (c) {
                is WebSocket -> c
                else -> return c as End
            }

        val opened = System.currentTimeMillis()
        rouse = wake
        current = ws
        Log.info("rtc: waiting for TVs on a socket to the account's server")
        // Keeps a time already set by an offers message that arrived right after the open;
        // otherwise the first ping comes one interval later.
        due.compareAndSet(Long.MAX_VALUE, opened + ping.get())

        try {
            if (quitting) {
                bye(ws)
                return End.Closed(1000, BYE, 0)
            }
            while (true) {
                // Checked first on every pass, so a close seen during a sleep or a pong wait is
                // reported with the server's own code and reason.
                if (ended.isDone) {
                    val (code, reason) = ended.get()
                    return End.Closed(code, reason, System.currentTimeMillis() - opened)
                }
                if (quitting) return End.Closed(1000, BYE, System.currentTimeMillis() - opened)
                val wait = due.get() - System.currentTimeMillis()
                if (wait > 0) {
                    // Returns early when an offer or a close puts an item in wake; the continue
                    // recomputes everything, so an extra item costs only one pass.
                    wake.poll(wait, TimeUnit.MILLISECONDS)
                    continue
                }
                // Drops permits from late pongs, so only a pong after this ping can satisfy the
                // wait.
                pongs.drainPermits()
                val sent = runCatching { send(ws, PING) }.isSuccess
                // No pong inside the wait means the line is gone, unless it
                // has already ended on its own
                if (!sent || !pongs.tryAcquire(pongWaitMs, TimeUnit.MILLISECONDS)) {
                    // If the line ended meanwhile, the loop goes round and reports that close
                    // rather than a timeout.
                    if (!ended.isDone) {
                        ws.abort()
                        return End.Closed(1006, "no pong in $pongWaitMs ms", System.currentTimeMillis() - opened)
                    }
                } else due.set(System.currentTimeMillis() + ping.get())
            }
        } catch (e: InterruptedException) {
            // The socket is aborted before the interrupt is passed on, so the line does not
            // outlive the thread.
            ws.abort()
            throw e
        } finally {
            current = null
            // A command can only wait for the life of this line
            acks.values.forEach { it.complete(0) }
            acks.clear()
        }
    }

    /**
     * Deliver a command over the open line and wait for its ack: null when the
     * line is down, the send fails, no ack comes in time, or its status is not
     * positive.
     */
    fun request(
        message: Map<String, Any>,
        timeoutMs: Long = ACK_WAIT_MS,
    ): Int? {
        // Reads current once, so a line that closes mid-call makes the send or the ack fail
        // instead of reaching a newer socket.
        val ws = current ?: return null
        val id = ids.incrementAndGet()
        val ack = CompletableFuture<Int>()
        // Registered before sending, so an ack that arrives before the send returns still finds
        // its future.
        acks[id] = ack
        return try {
            send(ws, Json.write(message + ("id" to id)))
            // A status of 0 or less, a timeout, or a failed send all give null.
            ack[timeoutMs, TimeUnit.MILLISECONDS].takeIf { it > 0 }
        } catch (e: Exception) {
            null
        } finally {
            // Removed in every case, so timed-out ids do not build up in acks.
            acks.remove(id)
        }
    }

    /** Say goodbye and let the server drop the TV at once. Safe from any thread. */
    fun close() {
        quitting = true
        current?.let { bye(it) }
        rouse?.offer(Unit)
    }

    private fun bye(ws: WebSocket) {
        // Waits up to 1 s for the close frame to go out, ignores any failure, then aborts.
        runCatching { ws.sendClose(WebSocket.NORMAL_CLOSURE, BYE).get(1, TimeUnit.SECONDS) }
        ws.abort()
    }

    /**
     * The lock keeps sends from overlapping, because the WebSocket allows only one outstanding
     * text send; a send slower than SEND_WAIT_MS throws.
     */
    private fun send(
        ws: WebSocket,
        text: String,
    ) = synchronized(sendLock) { ws.sendText(text, true).get(SEND_WAIT_MS, TimeUnit.MILLISECONDS) }

    /**
     * Dial the bases starting at the last one that answered, so a dead address
     * costs one failed connect once, not one per reconnect. Returns the open
     * [WebSocket] or the [End] that stopped the search.
     */
    private fun connect(
        token: String,
        listener: WebSocket.Listener,
    ): Any {
        var why = "no server address"
        for (i in bases.indices) {
            // With 3 bases and preferred at 2, the order tried is 2, 0, 1.
            val at = (preferred + i) % bases.size
            // Asks for the ping interval in whole seconds from the constructor value, so 50000 ms
            // becomes 50.
            val uri = URI("${socketUrl(bases[at])}?ping=${pingMs / 1000}")
            val pending =
                client
                    .newWebSocketBuilder()
                    .header("Authorization", "Bearer $token")
                    .header("User-Agent", "BelnotiaEnCasa/$VERSION")
                    .connectTimeout(Duration.ofSeconds(10))
                    .buildAsync(uri, listener)
            try {
                val ws = pending.get(CONNECT_WAIT_MS, TimeUnit.MILLISECONDS)
                // preferred moves only when a base answers, whether it accepts or refuses.
                preferred = at
                return ws
            } catch (e: InterruptedException) {
                // The handshake may still finish after the interrupt; if it does, that socket is
                // closed.
                pending.thenAccept { bye(it) }
                throw e
            } catch (e: ExecutionException) {
                // A failed handshake has nothing to bye: it never spoke
                when (val refused = e.cause as? WebSocketHandshakeException) {
                    // Not refused by a server: remember why and try the next base
                    null -> {
                        why = e.cause?.message ?: e.cause?.javaClass?.simpleName ?: "error"
                    }

                    else -> {
                        // A refusal still proves the base is reachable, so it is tried first next
                        // time.
                        preferred = at
                        return when {
                            // A refused handshake ends the search: 401 means the
                            // token is not accepted
                            refused.response.statusCode() == 401 -> End.SignedOut
                            else -> End.Missing
                        }
                    }
                }
            } catch (e: TimeoutException) {
                // A handshake that finishes after the timeout is aborted, and the next base is
                // tried.
                pending.thenAccept { it.abort() }
                why = "no answer in ${CONNECT_WAIT_MS / 1000} s"
            }
        }
        // With no bases the loop never runs and the default reason is returned.
        return End.Unreachable(why)
    }

    /**
     * Times are in ms. The ping interval can be changed per line by the server, while the ack and
     * send waits hold for every call.
     */
    companion object {
        const val PATH = "/v1/home/rtc/socket"
        const val PING = "ping"
        const val PONG = "pong"
        const val BYE = "bye"
        const val PING_MS = 50_000L
        const val PONG_WAIT_MS = 10_000L
        const val ACK_WAIT_MS = 5_000L
        const val SEND_WAIT_MS = 10_000L
        const val CONNECT_WAIT_MS = 15_000L

        /**
         * The socket URL for a base address: trailing slashes trimmed, a
         * leading "http" turned into "ws", and [PATH] appended.
         */
        fun socketUrl(base: String) = base.trimEnd('/').replaceFirst(Regex("^http"), "ws") + PATH
    }
}
