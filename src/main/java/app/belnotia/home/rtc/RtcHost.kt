/*
 * Accepts remote callers in two ways: answer() replies to a WebRTC offer through libdatachannel,
 * and serve() takes a TLS socket that is already open. Each caller gets a Tunnel that relays its
 * request lines to the local HTTP API. Both entry points first run sweep() to bound idle and
 * surplus callers, then record the caller in peers or tcpPeers. The Tunnel is built over a Pipe
 * adapter (ChannelPipe or TcpPipe), which hides how each transport sends text and binary frames
 * and applies backpressure. A Tunnel's two workers share one fair send lock and one pacing clock.
 * SendBudget retunes each transport's buffer depth from how long sends waited.
 */
package app.belnotia.home.rtc

import app.belnotia.core.home.NatPredict
import app.belnotia.core.home.RtcWire
import app.belnotia.core.home.TcpPunch
import app.belnotia.core.home.TcpWire
import app.belnotia.home.Log
import java.io.IOException
import java.io.InputStream
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.SSLSocket
import kotlin.concurrent.withLock
import kotlin.math.abs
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
 * Serves the home's API to a TV over a WebRTC data channel labelled `bhome`, or over
 * an already open TLS socket. Either way it:
 *
 *   - answers `P` pings by echoing them, and `C id` by cancelling that request;
 *   - answers `N nonce` (data channel only) with `S <cert-der> <pubkey> <sig>`, signed
 *     over the nonce and both DTLS fingerprints with the installation key;
 *   - forwards request lines `G id path [range]` to `http://127.0.0.1:<apiPort>path`
 *     and streams the response back as a head line, id-prefixed binary chunks and
 *     `E id` (or `X id <cause>`);
 *   - runs quick requests and bulk ones on separate workers.
 *
 * Peers idle past [IDLE_MS] are dropped, and only the most recently used ones are kept.
 */
class RtcHost(
    private val apiPort: () -> Int,
    private val key: PrivateKey,
    private val certificate: X509Certificate,
    private val stun: List<String> = RtcWire.stun(),
    paceBytesPerSecond: Long? = null,
) {
    /** Byte-rate pacing override; null paces each request at its transport's rate. */
    @Volatile
    var paceBytesPerSecond: Long? = paceBytesPerSecond

    /**
     * Entries leave this map through drop() or the RTC_CLOSED callback.
     */
    private val peers = ConcurrentHashMap<PeerConnection, Peer>()

    /** Set by [close]: no further offers are answered or sockets served. */
    @Volatile
    private var closed = false

    /**
     * Number of WebRTC callers currently stored.
     */
    val open: Int get() = peers.size

    /** Callers served over TCP. */
    private val tcpPeers = ConcurrentHashMap.newKeySet<TcpPeer>()
    /**
     * Number of TCP callers still in tcpPeers; an entry leaves the set only in serve()'s close
     * callback.
     */
    val tcpOpen: Int get() = tcpPeers.size

    /**
     * Pairs a pipe with its last-use time, which the Tunnel's touch refreshes and sweep() reads.
     */
    private class TcpPeer(val pipe: TcpPunch.Pipe) {
        @Volatile
        var used = System.currentTimeMillis()

        fun close(why: String) = pipe.close(why)
    }

    /** Serve one caller over an open TLS socket, the TCP counterpart of [answer]. */
    fun serve(socket: SSLSocket) {
        // After close() a socket is closed at once instead of being served.
        if (closed) {
            runCatching { socket.close() }
            return
        }
        sweep()
        // The pipe's callbacks read tunnel and peer, which are assigned after the pipe exists; the
        // latch holds any callback until both are set.
        val gate = CountDownLatch(1)
        var tunnel: Tunnel? = null
        var peer: TcpPeer? = null
        // One Tunnel per caller, torn down on any close of the pipe.
        val pipe = TcpPunch.Pipe(
            socket,
            { line -> gate.await(); tunnel?.onText(line) },
            {},
            { why ->
                gate.await()
                // sweep() and dropPeers() only close the pipe; the entry is removed from tcpPeers
                // here.
                peer?.let { tcpPeers.remove(it) }
                tunnel?.stop()
                Log.info("rtc: TCP tunnel closed ($why)")
            },
        )
        val p = TcpPeer(pipe).also { peer = it }
        tcpPeers.add(p)
        // With prove = null the Tunnel starts out proved, so TCP requests are forwarded without
        // any nonce exchange.
        tunnel = Tunnel(TcpPipe(pipe, socket), { p.used = System.currentTimeMillis() }, prove = null)
        gate.countDown()
        // The pipe starts reading only after the gate is open.
        pipe.start()
        Log.info("rtc: TV connected by TCP")
    }

    /**
     * Peer holds the connection and its last-use time for sweep().
     */
    private class Peer(val pc: PeerConnection, val at: Long) {
        @Volatile
        var used = System.currentTimeMillis()
    }

    /**
     * Answer one caller's offer; returns the answer SDP. Blocks until local
     * candidate gathering completes (bounded by [timeoutMs]) so the answer is
     * complete.
     */
    fun answer(offer: String, timeoutMs: Long = 10_000): String {
        // Refuse new offers once close() has run.
        if (closed) throw IOException("closed")
        // Without a DTLS fingerprint in the offer there is nothing to prove against.
        RtcWire.dtlsFingerprint(offer)
            ?: throw IOException("offer without a DTLS fingerprint")
        // Initialises the native library before any peer connection is created.
        LibDataChannel.initialize()
        sweep()
        val pc = PeerConnection.createPeer(
            PeerConnectionConfiguration.DEFAULT
                .withIceServers(stun.map { URI(it) })
                .withMaxMessageSize(MAX_MESSAGE),
        )
        // The peer is stored before any callback is registered, so drop() can find it from any of
        // them.
        val peer = Peer(pc, System.currentTimeMillis())
        peers[pc] = peer
        // Completed with the full local description once gathering finishes; answer() blocks on it
        // below.
        val gathered = CompletableFuture<String>()
        pc.onGatheringStateChange.register(PeerConnectionCallback.GatheringStateChange { p, state ->
            if (state == GatheringState.RTC_GATHERING_COMPLETE) gathered.complete(p.localDescription())
        })
        pc.onStateChange.register(PeerConnectionCallback.StateChange { p, state ->
            if (state == PeerState.RTC_CONNECTED) {
                // The candidate pair lookup may fail; "?" is logged then.
                Log.info("rtc: TV connected (${runCatching { p.selectedCandidatePair() }.getOrNull() ?: "?"})")
            }
            // A closed peer is forgotten without closing it again.
            if (state == PeerState.RTC_CLOSED) peers.remove(p)
            // drop() removes the peer before closing it, so the RTC_CLOSED that follows finds
            // nothing left to remove.
            if (state == PeerState.RTC_FAILED || state == PeerState.RTC_DISCONNECTED) drop(p)
        })
        pc.onDataChannel.register(PeerConnectionCallback.DataChannel { _, ch ->
            if (ch.label() == "bhome") {
                // The Tunnel registers itself on the channel; its prover captures this offer and
                // peer so the proof covers both fingerprints.
                Tunnel(ChannelPipe(ch), { peer.used = System.currentTimeMillis() }) { nonce ->
                    proof(nonce, offer, peer)
                }
            } else {
                // Channels with any other label are refused.
                runCatching { ch.close() }
            }
        })
        try {
            // The offer is stripped of its TCP parts and given predicted NAT candidates.
            pc.setRemoteDescription(NatPredict.withPredicted(TcpWire.strip(offer)), SessionDescriptionType.OFFER)
            // Throws a TimeoutException after timeoutMs, which is caught below.
            val sdp = gathered.get(timeoutMs, TimeUnit.MILLISECONDS)
            // Keep only the candidates that belong to the address on the default route.
            return onlyPrimary(sdp, primaryAddress())
        } catch (e: Exception) {
            // A failed answer must not leave its peer connection stored.
            drop(pc)
            // Every failure, timeouts included, reaches the caller as an IOException.
            throw IOException("could not answer: ${e.message}", e)
        }
    }

    /** Our address on the default route, or null when there is none or no STUN servers are set. */
    private fun primaryAddress(): InetAddress? {
        // UDP connect sends nothing; it only asks the kernel which source it would use.
        val source = runCatching {
            // The socket is closed by use even when connect throws.
            DatagramSocket().use {
                // A fixed remote address and port, used only to pick the route.
                it.connect(InetAddress.getByName("1.1.1.1"), 53)
                // A wildcard or loopback source counts as no default route.
                it.localAddress.takeIf { a -> !a.isAnyLocalAddress && !a.isLoopbackAddress }
            }
        }.getOrNull()
        // With no STUN servers this returns null, so onlyPrimary keeps every candidate.
        return source?.takeIf { stun.isNotEmpty() }
    }

    /**
     * Drop every candidate that is not ours on [primary]: host candidates must carry that
     * address, other candidates must have it (or no or a wildcard address) as `raddr`.
     * With no [primary] the SDP is returned unchanged.
     */
    internal fun onlyPrimary(sdp: String, primary: InetAddress?): String {
        // Without a primary address the SDP is returned as given.
        val ip = primary?.hostAddress ?: return sdp
        return sdp.lineSequence().filter { raw ->
            val line = raw.trim()
            // Lines that are not candidates are always kept.
            if (!line.startsWith("a=candidate:")) return@filter true
            // A candidate line splits as foundation, component, transport, priority, address,
            // port, "typ", type and then optional fields such as "raddr".
            val f = line.split(' ')
            // Index 4 is the candidate's connection address.
            val host = f.getOrNull(4)
            // A missing "typ" gives a null type, which falls to the related-address rule below.
            val type = f.indexOf("typ").takeIf { it > 0 }?.let { f.getOrNull(it + 1) }
            // raddr is null when the candidate carries no related address.
            val raddr = f.indexOf("raddr").takeIf { it > 0 }?.let { f.getOrNull(it + 1) }
            // For example, a host candidate on another interface is removed, while a srflx
            // candidate whose raddr equals our primary address is kept.
            when (type) {
                "host" -> host == ip
                // A missing or wildcard related address is kept; only a foreign one goes.
                else -> raddr == null || raddr == ip || raddr == "0.0.0.0" || raddr == "::"
            }
        }.joinToString("\r\n")
    }

    /** Close everything. */
    fun close() {
        // Set before dropping, so answer() and serve() refuse callers while the drop runs.
        closed = true
        dropPeers()
    }

    /** Close the live peers and TCP callers but keep this host open for new ones. */
    fun dropPeers() {
        // Iterates a snapshot, because drop() mutates the map.
        peers.keys.toTypedArray().forEach(::drop)
        // Closing the pipe runs its close callback, which stops the Tunnel.
        tcpPeers.toTypedArray().forEach { it.close("dropped") }
    }

    // Only whichever call actually removes the peer closes it; the close runs on
    // its own thread so callers are never blocked by it.
    private fun drop(pc: PeerConnection) {
        // remove() returns non-null for one caller alone, so concurrent drops close a peer once.
        if (peers.remove(pc) != null) {
            // A daemon thread, so a slow native close does not keep the process alive.
            Thread({ runCatching { pc.close() } }, "rtc-close").apply { isDaemon = true }.start()
        }
    }

    /**
     * Drop peers idle past [IDLE_MS], then all but the [MAX_PEERS] - 1 most
     * recently used, for both transports.
     */
    private fun sweep() {
        val now = System.currentTimeMillis()
        // Drops peers idle for more than IDLE_MS; peers.values is a live view, so the next line
        // sees these removals.
        peers.values.filter { now - it.used > IDLE_MS }.forEach { drop(it.pc) }
        // This keeps MAX_PEERS - 1 = 5 peers, leaving room for the caller being added; with 7
        // stored, the 2 least recently used are dropped.
        peers.values.sortedBy(Peer::used).dropLast(MAX_PEERS - 1).forEach { drop(it.pc) }
        // Same bounds for the TCP transport.
        tcpPeers.filter { now - it.used > IDLE_MS }.forEach { it.close("unused") }
        tcpPeers.sortedBy { it.used }.dropLast(MAX_PEERS - 1).forEach { it.close("too many") }
    }

    /** Sign the proof message over [nonce] and both DTLS fingerprints with the installation key. */
    private fun proof(nonce: String, offer: String, peer: Peer): String? {
        // Anything that is not a 64-digit hex nonce is simply not proven.
        if (!Regex("[0-9a-fA-F]{64}").matches(nonce)) return null
        // The TV's fingerprint comes from its offer, ours from the local description; without
        // either, nothing is signed.
        val tvFp = RtcWire.dtlsFingerprint(offer) ?: return null
        val ourFp = RtcWire.dtlsFingerprint(peer.pc.localDescription() ?: return null) ?: return null
        // P1363 format yields the raw r||s signature rather than DER, and the installation key has
        // to be an EC key.
        val sig = Signature.getInstance("SHA256withECDSAinP1363Format")
        sig.initSign(key)
        sig.update(RtcWire.proofMessage(nonce, tvFp, ourFp).encodeToByteArray())
        val b64 = Base64.getEncoder()
        fun b(de: ByteArray) = b64.encodeToString(de)
        // Frame: "S", then the certificate DER, the public key encoding and the signature, each in
        // standard Base64, separated by spaces.
        return "S ${b(certificate.encoded)} ${b(certificate.publicKey.encoded)} ${b(sig.sign())}"
    }

    /**
     * Thrown by any Pipe whose transport failed; a worker that catches it stops both workers of
     * its Tunnel.
     */
    private class ChannelGone : IOException("channel gone")

    /**
     * Per-transport adapter that Tunnel sends through without knowing which transport it has.
     */
    private interface Pipe {
        fun text(line: String)
        fun binary(buf: ByteBuffer)

        /** Block until there is room for the next send; [waiting] goes false on cancel. */
        fun room(waiting: () -> Boolean)

        /** This transport's pacing rate for [path], in Mbit/s. */
        fun paceFor(path: String): Int

        /** Rouse a sender parked in [room]. */
        fun wake()
    }

    /**
     * Send buffer depth in bytes, retuned from how long sends had to wait: a depth
     * that tracks the rate the transport actually takes data at.
     */
    class SendBudget(start: Int = START) {
        /**
         * Volatile because ChannelPipe reads it from the room() thread.
         */
        @Volatile
        var bytes: Int = start
            private set
        /**
         * Bytes and time from slow sends only, summed until a full window.
         */
        private var waitedBytes = 0L
        private var waitedNs = 0L
        /**
         * Remaining wait time treated as settling after the last change.
         */
        private var settleNs = 0L

        /** Account [n] bytes whose send waited from [startNs] to [endNs]; returns the new depth when it changes. */
        fun sent(n: Int, startNs: Long, endNs: Long): Int? {
            val took = endNs - startNs
            // Sends that finish within 2 ms did not wait and teach nothing about the rate.
            if (took <= WAITED_NS) return null
            // Waits right after a change are the change settling, not the network.
            if (settleNs > 0L) {
                settleNs -= took
                return null
            }
            waitedBytes += n.toLong()
            waitedNs += took
            // Only after a full second of accumulated waiting is a new depth computed.
            if (waitedNs < WINDOW_NS) return null
            // Bytes per second over the waited sends.
            val rate = waitedBytes * 1e9 / waitedNs
            waitedBytes = 0L
            waitedNs = 0L
            // The depth wanted is one AHEAD_NS (one second) of data; for example, 2,000,000 bytes
            // waited over 1e9 ns gives 2,000,000, which lies inside MIN..MAX.
            val want = (rate * AHEAD_NS / 1e9).toLong().coerceIn(MIN.toLong(), MAX.toLong()).toInt()
            // Changes under a quarter of the current depth are ignored.
            if (abs(want - bytes) * 4 < bytes) return null
            // After a shrink, settling also covers draining the excess at the measured rate: from
            // 2,000,000 to 1,000,000 at 1e6 B/s gives 1 s + 1 s = 2 s.
            settleNs = AHEAD_NS + (maxOf(bytes - want, 0) * 1e9 / rate).toLong()
            bytes = want
            return want
        }

        companion object {
            const val AHEAD_NS = 1_000_000_000L
            const val MIN = 131072
            const val MAX = 8388608
            const val START = 524288
            const val WINDOW_NS = 1_000_000_000L
            const val WAITED_NS = 2_000_000L
        }
    }

    private class TcpPipe(val pipe: TcpPunch.Pipe, private val socket: Socket) : Pipe {
        /** Bytes the kernel will take, retuned from measured send waits. */
        private val budget = SendBudget()

        init {
            // The socket starts with SendBudget.START (524288) bytes of send buffer.
            size(budget.bytes)
        }

        override fun text(line: String) {
            try {
                pipe.text(line)
            } catch (e: Exception) {
                // Any send failure is reported to the workers as the channel being gone.
                throw ChannelGone()
            }
        }

        override fun binary(buf: ByteBuffer) {
            val bytes = buf.remaining()
            val t0 = System.nanoTime()
            try {
                pipe.binary(buf)
            } catch (e: Exception) {
                throw ChannelGone()
            }
            // A blocking write's duration is the wait measured; the socket is resized only when
            // the budget changes.
            budget.sent(bytes, t0, System.nanoTime())?.let(::size)
        }

        /** Set the socket's send buffer; failures are ignored. */
        private fun size(bytes: Int) {
            runCatching { socket.sendBufferSize = bytes }
        }

        // blocking write IS the backpressure; a broken pipe surfaces there
        override fun room(waiting: () -> Boolean) {
            // Stops a pump whose pipe is closed instead of letting it block in a write.
            if (!pipe.isOpen) throw ChannelGone()
        }

        /**
         * 100 Mbit/s, which serve() turns into 12,500,000 bytes per second.
         */
        override fun paceFor(path: String): Int = TcpWire.PACE_MBPS

        override fun wake() {} // room() never parks
    }

    /** The data channel transport: parks senders while the channel's buffer is too full. */
    private class ChannelPipe(val ch: DataChannel) : Pipe {
        private val lock = ReentrantLock()
        private val low = lock.newCondition()

        /** Buffered bytes allowed before [room] parks, capped at [HIGH]. */
        private val budget = SendBudget(HIGH)
        /**
         * The budget may reach 8388608, but the channel never buffers more than HIGH (1 MiB)
         * before senders park.
         */
        private val limit: Int get() = minOf(HIGH, budget.bytes)

        /** Start and end of this thread's last wait in [room], charged to its next [binary]. */
        private val waited = ThreadLocal.withInitial { LongArray(2) }

        init {
            // Below HIGH / 2 (512 KiB) buffered, the callback fires and wakes parked senders.
            ch.bufferedAmountLowThreshold(HIGH / 2)
            ch.onBufferedAmountLow.register(DataChannelCallback.BufferedAmountLow {
                lock.withLock { low.signalAll() }
            })
            ch.onError.register(DataChannelCallback.Error { _, e -> Log.warn("rtc: channel error: $e") })
        }

        /**
         * 65540 bytes = a 4-byte id plus a 65536-byte chunk, the largest frame a Tunnel builds; it
         * is reused under the Tunnel's send lock.
         */
        private val wire = ByteBuffer.allocateDirect(65540)

        fun register(onText: (String) -> Unit, onClosed: () -> Unit) {
            // Tunnel hands in its onText and stop, so incoming lines and channel close reach it
            // directly.
            ch.onMessage.register(DataChannelCallback.Message.handleText { _, t -> onText(t) })
            ch.onClosed.register(DataChannelCallback.Closed { onClosed() })
        }

        override fun text(line: String) {
            try {
                ch.sendMessage(line)
            } catch (e: Exception) {
                throw ChannelGone()
            }
        }

        // Heap buffers are copied into a direct one before sending.
        override fun binary(buf: ByteBuffer) {
            val bytes = buf.remaining()
            // Tunnel frames live in heap buffers, so they go through this copy.
            val sendBuf = if (buf.isDirect) buf else wire.clear().put(buf).flip()
            try {
                ch.sendMessage(sendBuf)
            } catch (e: Exception) {
                throw ChannelGone()
            }
            waited.get().run {
                // The budget sees the time spent parked in room(), not the time sendMessage took.
                budget.sent(bytes, this[0], this[1])
            }
        }

        /** Park while the channel buffers more than [limit] and [waiting] holds. */
        override fun room(waiting: () -> Boolean) {
            val epoch = System.nanoTime()
            // A cancelled request makes waiting() false, ending the park early.
            while (ch.bufferedAmount() > limit && waiting()) {
                // A channel that can no longer drain must end the pump, not spin in it.
                if (!ch.isOpen) throw ChannelGone()
                // Rechecks under the lock before waiting; the 20 ms timeout bounds the wait if the
                // low-buffer callback never comes.
                lock.withLock { if (ch.bufferedAmount() > limit && waiting()) low.await(20, TimeUnit.MILLISECONDS) }
            }
            // Records this wait for the next binary() on this thread.
            waited.get().apply { this[0] = epoch; this[1] = System.nanoTime() }
        }

        override fun paceFor(path: String): Int =
            RtcWire.paceFor(path)

        override fun wake() {
            lock.withLock { low.signalAll() }
        }
    }

    private inner class Tunnel(
        private val pipe: Pipe,
        private val touch: () -> Unit,
        // null = no nonce to sign on this transport.
        private val prove: ((String) -> String?)?,
    ) {
        /**
         * Bulk and quick requests queue separately, so a long download does not delay quick ones.
         */
        private val bulk = LinkedBlockingQueue<RtcWire.Get>()
        private val quick = LinkedBlockingQueue<RtcWire.Get>()

        // Ids cancelled since last seen, plus the ids actively streaming, so
        // `C` can reach a pass that left the queue.
        private val cancelled = ConcurrentHashMap.newKeySet<Int>()
        /**
         * Ids this Tunnel is streaming right now.
         */
        private val current = ConcurrentHashMap.newKeySet<Int>()

        // With a prover, requests are only forwarded once a nonce has been answered.
        @Volatile
        private var proved = prove == null

        // Sends from two worker threads serialize.
        private val sending = ReentrantLock(true)

        // nanotimes, not wall-clock
        private var paceAt = 0L
        private val paceLock = Object()

        /** Quick requests ([RtcWire.quick]) and bulk ones run on separate workers. */
        init {
            // Only the data channel delivers its text through the pipe; TCP text comes via serve().
            (pipe as? ChannelPipe)?.register(::onText, ::stop)
            // Each worker runs until it takes STOP.
            Thread({ serve(bulk, quick = false) }, "rtc-tunnel").apply { isDaemon = true }.start()
            Thread({ serve(quick, quick = true) }, "rtc-tunnel-quick").apply { isDaemon = true }.start()

            paceAt = System.nanoTime()
        }

        /** Caller gone: unblock both workers. */
        fun stop() {
            // Queues are unbounded, so offer always succeeds and each worker sees its STOP.
            bulk.offer(STOP)
            quick.offer(STOP)
        }

        fun onText(text: String) {
            // Any incoming line counts as use for sweep().
            touch()
            when (text.firstOrNull()) {
                'N' ->
                    prove?.invoke(text.substringAfter(' ').trim())?.let { frame ->
                        // A channel that died meanwhile must not take down the handler.
                        runCatching {
                            pipe.text(frame)
                            // Set only after the proof frame was sent.
                            proved = true
                        }
                    }

                'G' ->
                    RtcWire.parseGet(text)?.let { request ->
                        (if (RtcWire.quick(request.path)) quick else bulk).offer(request)
                    } ?: Log.warn("rtc: bad request line")
                'C' ->
                    text.substringAfter(' ').trim().toIntOrNull()?.let {
                        cancelled.add(it)
                        // A pump parked in room() is woken so it notices the cancel; an id not yet
                        // running stays in cancelled until serve() dequeues it.
                        if (it in current) pipe.wake()
                    }
                'P' -> runCatching { pipe.text(text) } // echo
            }
        }

        private fun serve(requests: LinkedBlockingQueue<RtcWire.Get>, quick: Boolean) {
            // The wire buffer IS the frame: [id u32 BE][chunk].
            val buf = ByteBuffer.allocate(65540).order(ByteOrder.BIG_ENDIAN)
            val chunk = ByteArray(65536)
            while (true) {
                // Blocks until a request or STOP arrives.
                val request = requests.take()
                // Identity check, so a parsed request that merely looks like STOP never ends the
                // worker.
                if (request === STOP) return
                current.add(request.id)
                try {
                    // The transport's rate is in Mbit/s; pacing works in bytes per second.
                    val rate = paceBytesPerSecond ?: (pipe.paceFor(request.path) * 1_000_000L / 8)
                    // A request cancelled while queued is answered with X and never fetched.
                    if (!cancelled.remove(request.id)) {
                        pass(request, buf, chunk, rate, quick)
                    } else {
                        send("X ${request.id} cancelled")
                    }
                } catch (e: ChannelGone) {
                    // The caller's channel is gone: stop both workers.
                    stop()
                    return
                } catch (e: Exception) {
                    // Only the exception's class name is logged.
                    Log.warn("rtc: request failed: ${e.javaClass.simpleName}")
                    runCatching { send("X ${request.id} failed") }
                }
                // Leaves the active set after success or an ordinary failure.
                current.remove(request.id)
            }
        }

        private fun pass(request: RtcWire.Get, buf: ByteBuffer, chunk: ByteArray, rate: Long, quick: Boolean) {
            // Before a proof is sent, or for paths RtcWire does not tunnel, the reply is a 403
            // head and an end line.
            if (!proved || !RtcWire.tunnelled(request.path)) {
                send(RtcWire.Head(request.id, 403, 0L, null, null).line())
                send("E ${request.id}")
                return
            }
            val url = URI("http://127.0.0.1:${apiPort()}${request.path}")
            val conn = url.toURL().openConnection() as HttpURLConnection
            // Redirects are relayed to the caller as they are, not followed.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = 5_000
            conn.readTimeout = 60_000
            request.range()?.let { conn.setRequestProperty("Range", it) }
            conn.setRequestProperty("X-Belnotia-Way", "away")
            // POST paths are sent with an empty body.
            if (RtcWire.post(request.path)) {
                // POST with a fixed empty body; closing the output stream completes it before the
                // response is read.
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(0)
                conn.outputStream.close()
            }
            try {
                // Reading the status sends the request and waits for the head.
                val status = conn.responseCode
                val length = conn.getHeaderField("Content-Length")?.toLongOrNull()
                // "bytes 0-99/1000" gives a total of 1000; without a usable Content-Range a 200
                // uses Content-Length, and anything else has no total.
                val total =
                    conn.getHeaderField("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                        ?: if (status == 200) length else null
                send(RtcWire.Head(request.id, status, length, total, conn.contentType).line())
                (if (status >= 400) conn.errorStream else conn.inputStream)?.use { body ->
                    stream(request.id, body, buf, chunk, rate, quick)
                }
                // A request cancelled mid-stream ends with X instead of E.
                send(
                    if (request.id in cancelled) "X ${request.id} cancelled"
                    else "E ${request.id}",
                )
                // Clears the cancel so the id leaves no mark for a later request.
                cancelled.remove(request.id)
            } finally {
                // Runs even when streaming threw, so the connection is released.
                conn.disconnect()
            }
        }

        /**
         * Reserve [bytes] at [rate] and, if [wait], sleep off the reservation's lead over
         * now. A stalled pump banks at most [CATCH_UP_NS] of lead.
         */
        private fun pace(bytes: Int, rate: Long, wait: Boolean) {
            // Reservation and its lead are computed under one lock, because both workers move
            // paceAt.
            val remaining =
                synchronized(paceLock) {
                    val now = System.nanoTime()
                    // If paceAt lags now by more than 50 ms, it is pulled up, so a stall earns at
                    // most 50 ms of unpaced burst.
                    paceAt = maxOf(paceAt, now - CATCH_UP_NS)
                    // For example, 65536 bytes at 12,500,000 B/s add 5,242,880 ns, about 5.2 ms.
                    paceAt += bytes * 1_000_000_000L / rate
                    paceAt - now
                }
            // Leads of 1 ms or less are not slept; without wait, the bytes are reserved but not
            // slept off.
            if (wait && remaining > 1_000_000)
                Thread.sleep(remaining / 1_000_000, (remaining % 1_000_000).toInt())
        }

        /**
         * Pump [body] out as id-prefixed chunks until it ends or [id] is cancelled. A quick
         * request is not paced for its first [QUICK_BURST] bytes.
         */
        private fun stream(id: Int, body: InputStream, buf: ByteBuffer, chunk: ByteArray, rate: Long, quick: Boolean) {
            var sent = 0L
            while (true) {
                // Checked before each read, so a cancel stops the pump at the next chunk.
                if (id in cancelled) return
                // Parks while the transport is full, returning early if this id is cancelled.
                pipe.room { id !in cancelled }
                val n = body.read(chunk)
                if (n < 0) return
                // A zero-length read sends no empty frame.
                if (n == 0) continue
                buf.clear()
                buf.putInt(id)
                buf.put(chunk, 0, n)
                buf.flip()
                // Under the shared lock, so the two workers' frames and text lines never
                // interleave mid-send.
                sending.withLock { pipe.binary(buf) }
                // Streaming counts as use, keeping long downloads from being swept as idle.
                touch()
                sent += n
                // With QUICK_BURST 131072, a quick request's first two 65536-byte chunks bring
                // sent to exactly 131072 and do not wait; the third does.
                pace(n, rate, wait = !quick || sent > QUICK_BURST)
            }
        }

        /**
         * Text lines take the same lock as binary frames.
         */
        private fun send(line: String) {
            // Serialized with the binary sends of both workers.
            sending.withLock { pipe.text(line) }
        }
    }

    /**
     * STOP uses id Int.MAX_VALUE and an empty path; serve() recognises it by identity alone.
     */
    companion object {
        /** Max caller peers kept per transport. */
        const val MAX_PEERS = 6

        /** Idle for this long and a peer is dropped. */
        const val IDLE_MS = 600_000L // 10 min

        /** Data channel buffer high-water mark. */
        const val HIGH = 1 shl 20

        /** Max data channel message size. */
        const val MAX_MESSAGE = 262144

        /** Most lead a stalled pump may bank when pacing. */
        const val CATCH_UP_NS = 50_000_000L

        /** Bytes a quick request sends before pacing waits. */
        const val QUICK_BURST = 131072L

        /** Worker stop sentinel; never parsed from the wire. */
        private val STOP = RtcWire.Get(Int.MAX_VALUE, null, null, "")
    }
}
