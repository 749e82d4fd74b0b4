/*
 * Maintains one reconnecting link to a home server and serves byte-range fetches over it.
 * connected() runs open() under a lock: open() builds the WebRTC offer, optionally adds a
 * STUN-learned TCP endpoint, exchanges it through the signaller, then races a punched TLS socket
 * against the data channel and returns a Conn. Response asks for parts over that Conn. Conn routes
 * incoming head, end and data frames into each Part's future and queue, and Response.read drains
 * them. When a Conn drops, every Part finishes with Lost, and the reader calls resume, which
 * reconnects and asks again from pos.
 */
package app.belnotia.core.home

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.HashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket
import tel.schich.libdatachannel.DataChannel
import tel.schich.libdatachannel.DataChannelCallback
import tel.schich.libdatachannel.GatheringState
import tel.schich.libdatachannel.LibDataChannel
import tel.schich.libdatachannel.PeerConnection
import tel.schich.libdatachannel.PeerConnectionCallback
import tel.schich.libdatachannel.PeerConnectionConfiguration
import tel.schich.libdatachannel.PeerState
import tel.schich.libdatachannel.SessionDescriptionType

/**
 * One link to a home server: signal an offer, open a way to the PC, and stream
 * fetches over it, reconnecting when the way dies.
 *
 * Two ways can serve the same requests: a WebRTC data channel and a punched TLS
 * socket. Depending on [TcpOptions.ways] both are tried on every connection; the
 * socket wins when it comes up, the channel when it doesn't. A channel is only
 * used once the PC proved, over that channel, that it holds the pinned
 * certificate.
 *
 * Fetches resume on a new connection when the old one is lost: windows are asked
 * again from the byte reached, and a whole body restarted from byte 0 has its
 * already-delivered beginning discarded.
 */
class RtcLink(
    val serverId: String,
    pin: String,
    private val signaller: RtcSignaller,
    private val log: (String) -> Unit = {},
    private val stun: List<String> = RtcWire.stun(),
    private val tcp: TcpOptions? = null,
) : Closeable {

    /** How to offer a direct TCP way next to the WebRTC one. */
    data class TcpOptions(
        /** STUN servers answering over TCP. */
        val stun: List<String> = TcpWire.STUN,
        /** The local address to use, or the stack's choice. */
        val local: InetAddress? = null,
        /** Which ways to try. */
        val ways: Ways = Ways.BOTH,
    )

    /** Which ways this link may open. */
    enum class Ways { BOTH, TCP, RTC }

    // Normalized once, so "AB:CD" becomes "abcd". Both the TCP connect and the channel proof check
    // against this form.
    private val pin = pin.lowercase().replace(":", "")

    /**
     * The PC failed to prove it holds the pinned certificate. [connected] passes
     * it on without retrying.
     */
    class NotTheRightPc(message: String) : IOException(message)

    /**
     * The server refused: an answer, not an outage. [connected] passes it on
     * without retrying.
     */
    class GiveUp(message: String, val status: Int? = null) : IOException(message)

    /**
     * No way exists between this peer and the server. Until the link has ever
     * connected, it is remembered: within [NO_ROUTE_KEEP_MS] another connect
     * fails at once instead of trying again.
     */
    class NoRoute(message: String) : IOException(message)

    // Read without the lock on the fast path of connected. Conn.drop and a failed Conn.send clear
    // it when it is still this connection.
    @Volatile private var conn: Conn? = null
    // The way of the last connection that opened. connected compares it to the new way to decide
    // whether the meter restarts.
    @Volatile private var lastWay: String? = null
    @Volatile private var closed = false
    // Shared by every Response of this link, so wire ids never repeat on a connection. The first
    // id handed out is 1.
    private val ids = AtomicInteger(0)

    /** Last time anything moved through this link. */
    @Volatile
    var lastUsed = System.currentTimeMillis()
        private set

    /** The link throughput estimator. */
    val meter = ChannelMeter()

    /** True once a connection to this server has ever worked: from then on a
     *  [NoRoute] is not remembered. */
    @Volatile private var everConnected = false
    // The last NoRoute, the time it was recorded, and a counter bumped on each record. connected
    // compares the counter with a snapshot taken before it waited for the lock.
    @Volatile private var noRoute: NoRoute? = null
    @Volatile private var noRouteAt = 0L
    private val noRoutes = AtomicInteger(0)

    /** The open connection's route, for diagnosis. */
    val route: String? get() = conn?.describe()

    /** The open connection's way ("tcp" or "webrtc"). */
    val way: String? get() = conn?.way

    /** How many [Response]s are still open. */
    private val openResponses = AtomicInteger(0)
    // Response's init adds one and its close removes one, guarded by counted. A fetch whose start
    // failed is closed and so stops counting.
    val busy: Boolean get() = openResponses.get() > 0

    val isClosed: Boolean get() = closed

    /** Returns the live connection, (re)opening it while signaling is reachable. */
    fun connected(): Conn {
        // Fast path with no lock, for callers that find a usable connection already open.
        conn?.let { c -> if (c.usable) return c }
        // Snapshot taken before waiting. If the thread holding the lock records a NoRoute
        // meanwhile, the counter differs and this waiter rethrows that NoRoute instead of dialing
        // again.
        val memo = noRoutes.get()
        synchronized(connecting) {
            // Checked again under the lock, because the previous holder may have just opened a
            // connection.
            conn?.let { c -> if (c.usable) return c }
            // Answer "no route" with no new work while there is nothing new since
            // we learned it. The window covers the waiters that burst in together
            // the moment the answer lands.
            if (!everConnected && (noRoutes.get() != memo ||
                    System.currentTimeMillis() - noRouteAt < NO_ROUTE_KEEP_MS)
            ) noRoute?.let { throw it }
            // Backoff runs 500, 1000, 2000, 4000 ms and then stays at 4000, until the 30 s
            // deadline passes or close() runs. Each open() itself can take seconds.
            val deadline = System.currentTimeMillis() + RECONNECT_MS
            var backoff = 500L
            var last: Exception? = null
            while (!closed && System.currentTimeMillis() < deadline) {
                try {
                    val c = open()
                    if (closed) {
                        // close() ran while this was opening: drop what was just built.
                        c.drop("closed while connecting")
                        throw IOException("closed")
                    }
                    // A way change resets the throughput estimate.
                    if (lastWay != null && lastWay != c.way) meter.reset()
                    lastWay = c.way
                    // From here on a NoRoute counts as transient and is retried like any other
                    // failure.
                    conn = c; everConnected = true
                    return c
                } catch (e: NotTheRightPc) {
                    throw e
                } catch (e: GiveUp) {
                    throw e // the server refused: an answer, not an absence
                } catch (e: Exception) {
                    // No route before any connection worked: remember it and give up.
                    if (e is NoRoute && !everConnected) {
                        noRoute = e; noRouteAt = System.currentTimeMillis()
                        noRoutes.incrementAndGet()
                        log("rtc: no route to $serverId from this network: ${e.message}")
                        throw e
                    }
                    last = e
                    log("rtc: connecting failed: ${e.message}")
                    // The sleep happens while the lock is held, so queued callers wait out the
                    // backoff too.
                    Thread.sleep(backoff)
                    backoff = (backoff * 2).coerceAtMost(4000)
                }
            }
            // last is null only when the loop never ran, which happens when the link was already
            // closed.
            throw IOException("could not connect: ${last?.message ?: "closed"}", last)
        }
    }

    /** Opens a fetch: connects, asks, and waits for the head before returning.
     *  A failed start closes the response. */
    fun fetch(path: String, first: Long?, last: Long?, windowed: Boolean): Response {
        if (closed) throw IOException("closed")
        lastUsed = System.currentTimeMillis()
        // Creating the Response counts it as open. The close in the catch balances that count when
        // start fails.
        val r = Response(path, first, last, windowed)
        try { r.start(); return r } catch (e: Exception) { r.close(); throw e }
    }

    /** A body download in progress. Reads survive a dropped connection: lost
     *  parts are asked again from the byte reached. */
    inner class Response internal constructor(
        private val path: String,
        private val first: Long?,
        private val last: Long?,
        private val windowed: Boolean,
    ) : Closeable {

        /** Assigned by [start], before any body byte. */
        lateinit var head: RtcWire.Head
            private set

        /**
         * Asked parts in byte order, each with the range its window promised, or null for a
         * whole-body ask. read always consumes the first one.
         */
        private val parts = ArrayDeque<Pair<Part, LongRange?>>()
        private var link: Conn? = null
        /**
         * pos is the next byte handed to the caller, end is the last byte to deliver (null when
         * open-ended), and asked is the first byte no window has requested yet.
         */
        private var pos = first ?: 0L
        private var end = last
        private var asked = first ?: 0L
        private var chunk: ByteArray? = null
        private var at = 0
        /**
         * Bytes still to drop from a body that a new connection restarted from its beginning.
         */
        private var skip = 0L
        @Volatile private var shut = false
        /**
         * Set once the server answered windows with 206. It turns on the short-window and
         * per-window status checks in read.
         */
        private var ranged = false
        /**
         * Makes sure openResponses is decremented exactly once, however often close runs.
         */
        private val counted = java.util.concurrent.atomic.AtomicBoolean(true)
        init { openResponses.incrementAndGet() }
        /**
         * Wire id of each outstanding part, kept so that close and resume can cancel it on the
         * connection.
         */
        private val idOf = HashMap<Part, Int>()

        internal fun start() {
            val c = connected()
            link = c
            // Windows of 2 MiB.
            val r = if (windowed) {
                val e = asked + 2_097_152 - 1
                Pair(asked, last?.let { minOf(it, e) } ?: e)
            } else null
            val p = ask(c, r)
            val h = awaitHead(p)
            val total = h.total
            // Windowing continues only when the first window came back as 206 with a known total.
            // Any other answer is read as one body.
            if (windowed && h.status == 206 && total != null) {
                // Wanted range capped at the real file.
                val e = minOf(last ?: (total - 1), total - 1)
                end = e
                // A whole-file request answers 200, a ranged one 206.
                head = RtcWire.Head(0, if (first != null || last != null) 206 else 200, e - pos + 1, total, h.type)
                ranged = true
                fill()
            } else {
                // One whole body (small file, unknown extent, or the PC declined).
                head = h
                // With end cleared, read never calls fill and resume takes the single-part path.
                if (windowed) end = null
            }
        }

        /** Opens the next part (window or resume). A live link is required. */
        private fun ask(c: Conn, r: Pair<Long, Long>?): Part {
            val id = ids.incrementAndGet()
            // Without a window, the start is the later of first and pos when first is set, and
            // null otherwise.
            val (a, b) = r ?: Pair(first?.let { maxOf(it, pos) }, last)
            val p = Part(a)
            // An unranged ask from byte 0 goes out without a start.
            c.send(RtcWire.Get(id, if (r == null && a == 0L && first == null) null else a, b, path), p)
            parts.addLast(Pair(p, r?.let { LongRange(it.first, it.second) }))
            // The next window begins right after this one.
            if (r != null) asked = r.second + 1
            idOf[p] = id
            return p
        }

        /**
         * Part.finish fails the head with Lost or the PC's error. That IOException is rethrown as
         * it is, so callers can tell a lost way from a refusal.
         */
        private fun awaitHead(p: Part): RtcWire.Head = try {
            p.head.get(HEAD_MS, TimeUnit.MILLISECONDS)
        } catch (e: ExecutionException) {
            throw e.cause as? IOException ?: IOException(e.cause)
        } catch (e: TimeoutException) {
            throw IOException("no answer from the PC")
        }

        /** Keeps up to 4 windows asked ahead, up to [end]. */
        private fun fill() {
            // Does nothing when the extent is unknown or there is no connection yet.
            val e = end ?: return
            val c = link ?: return
            try {
                // Example: with end=9999999 and asked=0, windows 0..2097151 through
                // 6291456..8388607 are in flight. The fifth window, up to 9999999, is asked once
                // the first one has been consumed.
                while (parts.size < 4 && asked <= e)
                    ask(c, Pair(asked, minOf(asked + 2_097_152 - 1, e)))
            } catch (x: Lost) {
                resume(x)
            }
        }

        fun read(buf: ByteArray, off: Int, len: Int): Int {
            if (shut) throw IOException("closed")
            lastUsed = System.currentTimeMillis()
            while (true) {
                val e = end
                // Every promised byte has been delivered.
                if (e != null && pos > e) return -1
                chunk?.let { c ->
                    if (at < c.size) {
                        val n = minOf(len, c.size - at)
                        System.arraycopy(c, at, buf, off, n)
                        at += n
                        pos += n
                        return n
                    }
                }
                val top = parts.firstOrNull()
                if (top == null) {
                    // When the queue runs empty mid-file, more windows are asked. Nothing left to
                    // ask means the end.
                    if (windowed && end != null) { fill(); if (parts.isEmpty()) return -1; continue }
                    return -1
                }
                val (p, r) = top
                // READ_MS with no chunk is treated like a lost connection. Resume, and keep
                // reading from pos.
                val c = p.chunks.poll(READ_MS, TimeUnit.MILLISECONDS)
                if (c == null) { resume(Lost("no data for ${READ_MS / 1000} s")); continue }
                // Compared by identity, so only the marker left by Part.finish ends a part.
                if (c === END) {
                    parts.removeFirst()
                    idOf.remove(p)
                    val err = p.ended
                    // A window that ends short of what its range promised is an error.
                    if (err == null && ranged && r != null && p.got < r.last - r.first + 1)
                        throw IOException("a window came short (${p.got} bytes)")
                    // A lost way is retried. Any other error, such as the PC stopping the part,
                    // reaches the caller.
                    if (err is Lost) { resume(err); continue }
                    if (err != null) throw err
                    if (windowed && end != null) { fill(); continue }
                    return -1
                }
                // A window promised a range and must answer 206 on its head; a 200
                // here would be the whole body sliced as if it were the window.
                if (ranged && r != null && !p.checked) {
                    val h = p.head.getNow(null)
                    if (h?.status != 206) throw IOException("a window answered ${h?.status ?: "nothing"}")
                    p.checked = true
                }
                // Counts every byte received, including ones about to be skipped, so the
                // short-window check sees what the window actually carried.
                p.got += c.size
                // A new connection restarted the body from byte 0: discard up to
                // where it had gotten.
                if (skip > 0) {
                    // Example: skip=1000 and a 600-byte chunk drops the whole chunk, leaving 400.
                    // The next 600-byte chunk drops 400 and keeps its last 200.
                    val d = minOf(skip, c.size.toLong()).toInt()
                    skip -= d
                    if (d != c.size) { chunk = c.copyOfRange(d, c.size); at = 0 }
                    continue
                }
                chunk = c
                at = 0
            }
        }

        private fun resume(why: IOException) {
            if (shut) throw IOException("closed")
            log("rtc: resuming ${path.substringBefore('?')} at $pos after ${why.message}")
            // The parts of the dead connection are cancelled first.
            link?.let { c -> for ((p, _) in parts) idOf[p]?.let { c.cancel(it) } }
            parts.clear(); idOf.clear(); chunk = null; at = 0
            // May throw NoRoute, GiveUp or "could not connect". That ends the read with the error.
            val c = connected()
            link = c
            if (windowed && end != null) {
                // Regenerate windows from pos.
                asked = pos
                fill()
            } else {
                // One part from pos. A 200 is the whole body from byte 0: the
                // already-delivered beginning is discarded.
                val p = Part(null)
                val id = ids.incrementAndGet()
                // Asks from pos when the head showed the server can range (206 or a known total).
                // Otherwise it asks with the original first.
                c.send(RtcWire.Get(id, if (head.status == 206 || head.total != null) pos else first, last, path), p)
                parts.addLast(Pair(p, null))
                idOf[p] = id
                val h = awaitHead(p)
                val base = first ?: 0L
                // Example: first=null and pos=1500 with a 200 answer give skip=1500, so the caller
                // resumes exactly at byte 1500.
                skip = if (h.status == 200 && pos > base) pos - base else 0
            }
        }

        /**
         * Only this response's parts are cancelled. The connection stays up for the others.
         */
        override fun close() {
            if (shut) return
            shut = true
            if (counted.compareAndSet(true, false)) openResponses.decrementAndGet()
            link?.let { c -> for ((p, _) in parts) idOf[p]?.let { c.cancel(it) } }
            parts.clear()
        }
    }

    // Exactly one dialer per link: later askers wait for the first one's result.
    private val connecting = Any()

    override fun close() {
        // Makes the connect loop stop and any connection that finishes opening get dropped.
        // Dropping conn finishes every outstanding part with Lost.
        closed = true
        conn?.drop("closed")
    }

    /** Signal, offer, answer, connect. Throws when no way can be established. */
    private fun open(): Conn {
        val t0 = System.currentTimeMillis()
        // tcp=null tries only the channel. BOTH tries both ways, TCP only the socket, and RTC only
        // the channel.
        val wantTcp = tcp != null && tcp.ways != Ways.RTC
        val wantRtc = tcp == null || tcp.ways != Ways.TCP
        LibDataChannel.initialize()
        val config = PeerConnectionConfiguration.DEFAULT
            .withIceServers(stun.map { URI(it) })
            .withMaxMessageSize(262_144)
        val pc = PeerConnection.createPeer(config)
        // Built before the channel so the callbacks below can hand it frames and drops. It only
        // becomes the link if it wins the race and passes prove.
        val rtcConn = Conn("webrtc")
        val gathered = CompletableFuture<String>()
        val opened = CompletableFuture<Unit>()
        // The offer is sent only after gathering, so it carries all local candidates.
        pc.onGatheringStateChange.register(PeerConnectionCallback.GatheringStateChange { p, state ->
            if (state == GatheringState.RTC_GATHERING_COMPLETE) gathered.complete(p.localDescription())
        })
        // ICE failure rejects the open attempt as NoRoute. Failed, closed or disconnected states
        // also drop the connection after it went live.
        pc.onStateChange.register(PeerConnectionCallback.StateChange { _, state ->
            if (state == PeerState.RTC_FAILED) opened.completeExceptionally(NoRoute("ICE failed"))
            if (state == PeerState.RTC_FAILED || state == PeerState.RTC_CLOSED || state == PeerState.RTC_DISCONNECTED)
                rtcConn.drop("peer $state")
        })
        val ch = pc.createDataChannel(RtcWire.LABEL)
        rtcConn.overChannel(pc, ch)
        // opened completes only once. A later close or error leaves it as it is and only drops
        // rtcConn.
        ch.onOpen.register(DataChannelCallback.Open { opened.complete(Unit) })
        ch.onClosed.register(DataChannelCallback.Closed {
            opened.completeExceptionally(IOException("channel closed"))
            rtcConn.drop("channel closed")
        })
        ch.onError.register(DataChannelCallback.Error { _, e ->
            opened.completeExceptionally(IOException(e))
            rtcConn.drop("channel error: $e")
        })
        ch.onMessage.register(object : DataChannelCallback.Message {
            override fun onText(channel: DataChannel, message: String) = rtcConn.heard(message)
            override fun onBinary(channel: DataChannel, message: ByteBuffer) = rtcConn.bytes(message)
        })
        // The TCP endpoint learned over STUN travels inside the offer.
        var punch: TcpPunch.TvSide? = null
        try {
            // When gathering does not finish in time, the offer goes out with whatever candidates
            // are known so far.
            val gatheredOffer = try { gathered.get(GATHER_MS, TimeUnit.MILLISECONDS) }
                catch (_: TimeoutException) { pc.localDescription() }
            if (wantTcp) {
                val t = System.currentTimeMillis()
                // Any STUN failure just leaves punch null, and the link goes on over the channel
                // alone.
                punch = runCatching { TcpPunch.TvSide.prepare(tcp!!.stun, tcp.local, TcpWire.STUN_WAIT_MS) }.getOrNull()
                if (punch == null) log("tcp: no STUN server answered over TCP; the channel only")
                else log("tcp: STUN in ${System.currentTimeMillis() - t} ms")
            }
            val offer = punch?.let { TcpWire.withEndpoint(gatheredOffer, it.endpoint) } ?: gatheredOffer
            val answer = signaller.exchange(offer)
            val answeredAt = System.currentTimeMillis()
            // Null when the answer carries no TCP endpoint. In that case no socket attempt is
            // made.
            val pcTcp = TcpWire.endpoint(answer)
            if (punch != null && pcTcp == null)
                log("tcp: the PC answered without TCP (older than 0.1.8, or no STUN over TCP there)")
            val tcpTry = if (punch != null && pcTcp != null) punch.connect(pcTcp, pin) else null
            // The TCP endpoint is stripped before the answer reaches libdatachannel. In TCP-only
            // mode no remote description is set, so the channel never opens.
            if (wantRtc) pc.setRemoteDescription(TcpWire.strip(answer), SessionDescriptionType.ANSWER)
            // The punched socket is taken whenever it is up; the channel once the
            // socket is out of the race or 2.5 s after the answer.
            while (true) {
                val now = System.currentTimeMillis()
                if (tcpTry != null && tcpTry.isDone && !tcpTry.isCompletedExceptionally) {
                    val socket = tcpTry.get()
                    punch!!.settle()
                    // The losing channel is dropped while it was never live, so its loss is not
                    // logged.
                    rtcConn.drop("TCP taken")
                    val c = Conn("tcp")
                    c.overTcp(socket, "tcp, TV port ${punch.seen.port} seen (local ${punch.seen.localPort}), " +
                        "PC port ${pcTcp!!.port}")
                    c.live()
                    log("rtc: connected to $serverId by TCP, ${now - answeredAt} ms after " +
                        "the answer (${now - t0} ms in all; ${c.describe()})")
                    return c
                }
                val tcpDead = tcpTry == null || tcpTry.isCompletedExceptionally
                val rtcUp = wantRtc && opened.isDone && !opened.isCompletedExceptionally
                // Example: the channel is open 300 ms after the answer and the socket is still
                // pending, so the loop waits until 2500 ms. If the socket comes up at 1800 ms, TCP
                // wins.
                if (rtcUp && (tcpDead || now - answeredAt >= TcpWire.PREFER_MS)) {
                    if (tcpTry != null) log("tcp: not connected ${System.currentTimeMillis() - answeredAt} ms after the answer; the channel instead")
                    punch?.cancel()
                    // The channel becomes the link only after the proof. A NotTheRightPc raised
                    // here leaves open() unchanged and connected passes it on.
                    rtcConn.prove(offer, answer)
                    rtcConn.live()
                    log("rtc: connected to $serverId by WebRTC in ${System.currentTimeMillis() - t0} ms (${rtcConn.describe()})")
                    return rtcConn
                }
                if (tcpDead && (!wantRtc || opened.isCompletedExceptionally)) {
                    if (tcpTry != null) log("tcp: no punched connection")
                    // getNow wraps a failure in another exception. Its cause is taken, so the
                    // channel's own NoRoute ("ICE failed") keeps its message.
                    val why = if (wantRtc) runCatching { opened.getNow(null) }.exceptionOrNull()?.let { it.cause ?: it } else null
                    throw why as? NoRoute ?: NoRoute(
                        if (wantRtc) "the channel did not open: ${why?.message}" else "no TCP connection")
                }
                if (now - answeredAt > OPEN_MS)
                    throw NoRoute("no direct link in ${OPEN_MS / 1000} s")
                Thread.sleep(20)
            }
        } catch (e: Exception) {
            punch?.cancel()
            rtcConn.drop("not connected")
            throw if (e is IOException) e else
                IOException(e.message ?: e.javaClass.simpleName, e)
        }
    }

    /** One open way between this peer and the server: either the channel of the
     *  WebRTC connection, or a punched TLS socket. Same framing in both. */
    inner class Conn(val way: String) {
        /**
         * pc and ch are set for the WebRTC way and pipe for the TCP way. sendText uses the channel
         * when one is set.
         */
        private var pc: PeerConnection? = null
        private var ch: DataChannel? = null
        private var pipe: TcpPunch.Pipe? = null
        private var what: String = way
        /** The selected candidate pair for WebRTC, else the description given at setup. */
        fun describe(): String = pc?.let { runCatching { "webrtc ${it.selectedCandidatePair()}" }.getOrNull() } ?: what
        /** Set by [live]; cleared when the connection drops. */
        @Volatile var alive = false
            private set

        internal fun overChannel(pc: PeerConnection, ch: DataChannel) { this.pc = pc; this.ch = ch }
        internal fun overTcp(socket: SSLSocket, what: String) {
            this.what = what
            // The pipe delivers text to heard and binary to bytes, and reports its own failure
            // through drop.
            pipe = TcpPunch.Pipe(socket, ::heard, ::bytes) { drop(it) }.start()
        }

        /**
         * Set once, by drop. usable needs both alive and not gone, so a connection that dropped
         * before or after live is never handed out.
         */
        private val gone = AtomicBoolean(false)
        val usable: Boolean get() = alive && !gone.get()
        /**
         * Wire id to Part. Callbacks on network threads read it while readers add and cancel
         * entries, which is why the map is concurrent.
         */
        private val parts = ConcurrentHashMap<Int, Part>()
        /**
         * Completed by the PC's "S" line, or failed by drop, so prove stops waiting as soon as the
         * way dies.
         */
        private val proof = CompletableFuture<String>()
        /**
         * Refreshed by every incoming text or binary frame. The pings compare it with SILENT_MS.
         */
        @Volatile private var lastHeard = System.currentTimeMillis()

        private fun sendText(line: String) {
            val c = ch
            if (c != null) c.sendMessage(line)
            else (pipe ?: throw IOException("not open")).text(line)
        }

        /** Sends a fresh nonce and checks that the PC signs it, together with both
         *  DTLS fingerprints, with the pinned certificate. */
        internal fun prove(offer: String, answer: String) {
            // 32 random bytes as hex, which makes a 64-character nonce.
            val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
            sendText("N $nonce")
            val reply = try { proof.get(PROOF_MS, TimeUnit.MILLISECONDS) }
                catch (_: TimeoutException) { throw IOException("no proof from the PC") }
            // Expects "S", then the certificate, the SPKI and the signature, all base64.
            val parts = reply.split(' ')
            if (parts.size != 4) throw NotTheRightPc("malformed proof")
            val b64 = Base64.getDecoder()
            val cert = b64.decode(parts[1])
            val spki = b64.decode(parts[2])
            val signature = b64.decode(parts[3])
            // Both DTLS fingerprints go into the signed message, which binds the proof to this
            // very session.
            val o = RtcWire.dtlsFingerprint(offer) ?: throw NotTheRightPc("offer without fingerprint")
            val a = RtcWire.dtlsFingerprint(answer) ?: throw NotTheRightPc("answer without fingerprint")
            if (!RtcProof.verify(pin, cert, spki, signature, RtcWire.proofMessage(nonce, o, a)))
                throw NotTheRightPc("the PC did not prove it holds the pinned certificate")
        }

        internal fun heard(text: String) {
            lastHeard = System.currentTimeMillis()
            // Dispatched on the first character. A head completes the waiting Part's future, while
            // "E" and "X" remove the part and finish it with or without an error.
            when (text.firstOrNull()) {
                'S' -> proof.complete(text) // S <cert> <spki> <sig>
                'H' -> RtcWire.parseHead(text)?.let { h ->
                    parts[h.id]?.let { meter.head(lastHeard); it.head.complete(h) }
                }
                'E' -> text.substringAfter(' ').toIntOrNull()?.let { id ->
                    parts.remove(id)?.let { meter.end(lastHeard); it.finish(null) } // E <id>
                }
                'X' -> text.split(' ').getOrNull(1)?.toIntOrNull()?.let { id -> // X <id> <reason>
                    parts.remove(id)?.let { meter.end(lastHeard); it.finish(IOException("PC stopped: ${text.substringAfter(' ').substringAfter(' ')}")) }
                }
                else -> {} // P: ping answers only refresh lastHeard
            }
        }

        /** A binary frame: the part id (4 bytes), then the chunk. */
        internal fun bytes(buffer: ByteBuffer) {
            lastHeard = System.currentTimeMillis()
            if (buffer.remaining() < 4) return
            // Read without moving the position. The chunk copy below then skips the 4 id bytes.
            val id = buffer.getInt(buffer.position())
            // Cancelled or finished parts are no longer in the map, so their late data is ignored.
            val p = parts[id] ?: return // a reply for an unknown id is ignored
            val chunk = ByteArray(buffer.remaining() - 4)
            buffer.position(buffer.position() + 4)
            buffer.get(chunk)
            meter.data(chunk.size, lastHeard)
            // The queue is unbounded, so offer never blocks the thread that delivers network
            // frames.
            p.chunks.offer(chunk)
        }

        /** Marks the connection usable and starts the pings. */
        internal fun live() {
            // Checks gone on both sides of setting alive, so a concurrent drop always leaves alive
            // false.
            if (gone.get()) throw IOException("lost while connecting")
            alive = true
            // drop() may run between those two lines: then nobody would clear alive.
            if (gone.get()) { alive = false; throw IOException("lost while connecting") }
            // One daemon ping thread per connection. It exits once alive turns false.
            Thread({ pings() }, "rtc-ping").apply { isDaemon = true }.start()
        }

        private fun pings() {
            var n = 0
            while (alive) {
                try { Thread.sleep(PING_MS) } catch (_: InterruptedException) { return }
                if (!alive) return
                if (n == 0) log("rtc: route ${describe()}")
                // A connection that says nothing for SILENT_MS is not there.
                if (System.currentTimeMillis() - lastHeard > SILENT_MS) {
                    drop("no answer for ${SILENT_MS / 1000} s"); return
                }
                if (runCatching { sendText("P ${n++}") }.isFailure) drop("ping failed")
            }
        }

        internal fun send(g: RtcWire.Get, part: Part) {
            // The part is registered before the line is sent, so a head that arrives at once still
            // finds its Part.
            parts[g.id] = part
            try {
                sendText(g.line())
            } catch (e: Exception) { // a failed send means a dead way
                parts.remove(g.id)
                // Clearing conn makes the next connected() open a new connection instead of
                // reusing this one.
                if (conn === this) conn = null
                drop("send failed")
                throw Lost("send failed")
            }
        }

        internal fun cancel(id: Int) {
            // Only known ids produce a cancel line. A failing send is ignored, since a dead way
            // already stopped every part.
            if (parts.remove(id) != null) runCatching { sendText("C $id") }
        }

        internal fun drop(why: String) {
            // Runs at most once. Later calls from callbacks, pings or close return at once.
            if (!gone.compareAndSet(false, true)) return
            val wasAlive = alive
            alive = false
            proof.completeExceptionally(IOException(why))
            if (conn === this) conn = null
            meter.end(System.currentTimeMillis())
            // Each waiting reader wakes with Lost and resumes on a new connection.
            for (p in parts.values) p.finish(Lost(why))
            parts.clear()
            // Closing can block, so it runs on a thread of its own.
            val pcDead = pc
            if (pcDead != null) Thread({ runCatching { pcDead.close() } }, "rtc-close").apply { isDaemon = true }.start()
            val wayDead = pipe
            if (wayDead != null) Thread({ wayDead.close(why) }, "tcp-close").apply { isDaemon = true }.start()
            // Only once the way carried traffic: a candidate that lost the race
            // never was the link.
            if (wasAlive) log("rtc: link to $serverId lost ($way): $why")
        }
    }

    /** The way died: the only thing a parked reader hears; the caller re-asks. */
    private class Lost(why: String) : IOException("connection lost: $why")

    /** One ask in flight: the head, arriving bytes, and the terminal marker. */
    class Part(val first: Long?) {
        /**
         * got counts every byte received for the part. checked marks that its head showed the 206
         * its range promised.
         */
        var got: Long = 0
        var checked = false // the head showed the 206 the range promised
        val head = CompletableFuture<RtcWire.Head>()
        val chunks = LinkedBlockingQueue<ByteArray>()
        @Volatile var ended: IOException? = null
            private set
        @Volatile var done = false
            private set

        /**
         * Leaves ended set before the marker is queued, so a reader that takes END sees the error.
         * When the head had already arrived, failing it has no effect.
         */
        fun finish(error: IOException?) {
            ended = error
            done = true
            head.completeExceptionally(error ?: IOException("ended before its head"))
            chunks.offer(END) // wakes a reader waiting for chunks
        }
    }

    companion object {
        /** How long [connected] keeps trying to open a connection. */
        const val RECONNECT_MS = 30_000L
        /** How long a [NoRoute] stands in for further attempts. */
        const val NO_ROUTE_KEEP_MS = 5_000L
        /**
         * How long open() waits for ICE gathering.
         */
        const val GATHER_MS = 5_000L
        /**
         * How long after the answer open() waits for either way.
         */
        const val OPEN_MS = 8_000L
        /**
         * How long prove waits for the PC's signed reply.
         */
        const val PROOF_MS = 10_000L
        /**
         * How long a part may take to send its head.
         */
        const val HEAD_MS = 60_000L
        /**
         * How long read waits for a chunk before it treats the way as lost.
         */
        const val READ_MS = 15_000L
        /** Empty, and identity-unique: the terminal marker a finished part leaves. */
        private val END = ByteArray(0)
        /**
         * Interval between pings, which is also how often silence is checked.
         */
        const val PING_MS = 4_000L
        /** Silence after which a connection counts as dead. */
        const val SILENT_MS = 12_000L
    }
}
