/*
 * Part of the libdatachannel stand-in (see LibDataChannel.kt): a peer connection that is one plain
 * TCP connection. It does not speak ICE, DTLS or SCTP and cannot reach a browser or a real peer.
 */
package tel.schich.libdatachannel

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue

/**
 * The offerer describes itself on [createDataChannel] and dials the answer's TCP candidates once
 * [setRemoteDescription] gets the ANSWER; the answerer describes itself and listens on
 * [setRemoteDescription] with the OFFER. Both then check the revealed secrets against the
 * fingerprints and carry the one channel's messages in order.
 */
class PeerConnection private constructor(private val config: PeerConnectionConfiguration) {
    @JvmField val onGatheringStateChange = EventListenerContainer<PeerConnectionCallback.GatheringStateChange>("gathering")
    @JvmField val onStateChange = EventListenerContainer<PeerConnectionCallback.StateChange>("state")
    @JvmField val onDataChannel = EventListenerContainer<PeerConnectionCallback.DataChannel>("data channel")

    private val session = System.nanoTime() and 0x7fffffffffffL
    private val ufrag = Sdp.token(4)
    private val pwd = Sdp.token(12)
    /** Revealed to the remote on connecting; the description carries only its hash. */
    private val secret = Sdp.token(32)

    /** True for the side that created the channel; null until a description exists. */
    @Volatile private var offerer: Boolean? = null
    @Volatile private var candidates = emptyList<String>()
    @Volatile private var gathered = false
    @Volatile private var remote: Sdp.Remote? = null
    @Volatile private var channel: DataChannel? = null
    @Volatile private var server: ServerSocket? = null
    @Volatile private var link: Link? = null
    @Volatile private var route = ""
    @Volatile private var closed = false

    /** Offerer only: the channel is described in the offer. */
    @Synchronized
    fun createDataChannel(label: String): DataChannel {
        check(!closed) { "peer connection closed" }
        check(offerer == null) { "the stand-in carries one channel, created by the offerer" }
        offerer = true
        return DataChannel(this, label).also { channel = it; gather(0) }
    }

    @Synchronized
    fun setRemoteDescription(sdp: String, type: SessionDescriptionType) {
        check(!closed) { "peer connection closed" }
        check(remote == null) { "remote description already set" }
        val r = Sdp.parse(sdp)
        when (type) {
            SessionDescriptionType.OFFER -> {
                check(offerer == null) { "an offerer takes an answer" }
                offerer = false
                remote = r
                val s = ServerSocket()
                s.bind(InetSocketAddress(0))
                server = s
                gather(s.localPort)
                daemon("rtc-accept") { accept(s, r) }
            }
            SessionDescriptionType.ANSWER -> {
                check(offerer == true) { "an answerer takes an offer" }
                remote = r
                daemon("rtc-dial") { dial(r) }
            }
        }
    }

    /** The whole description with the candidates gathered so far. */
    fun localDescription(): String {
        val o = offerer ?: throw IllegalStateException("no local description yet")
        return Sdp.write(
            session, ufrag, pwd, Sdp.fingerprint(secret), if (o) "actpass" else "passive",
            config.maxMessageSize, candidates, gathered,
        )
    }

    /** "tcp <local> -> <remote>" once connected. */
    fun selectedCandidatePair(): String =
        route.ifEmpty { throw IllegalStateException("no selected candidate pair") }

    /**
     * Fires RTC_CLOSED, drops every listener (as the binding does), tells the remote and closes
     * the socket, cut after 2 s if the remote does not close its end.
     */
    fun close() {
        synchronized(this) { if (closed) return; closed = true }
        onStateChange.fire { it.onStateChange(this, PeerState.RTC_CLOSED) }
        forget()
        channel?.shut()
        runCatching { server?.close() }
        link?.finish()
    }

    private fun forget() {
        onGatheringStateChange.clear(); onStateChange.clear(); onDataChannel.clear()
        channel?.forget()
    }

    /** Completes once, on another thread, after the caller has registered its handlers. */
    private fun gather(port: Int) = daemon("rtc-gather") {
        candidates = Sdp.addresses().mapIndexed { n, a -> Sdp.candidate(n, a.hostAddress, if (port > 0) port else 9, port > 0) }
        gathered = true
        if (!closed) onGatheringStateChange.fire { it.onGatheringStateChange(this, GatheringState.RTC_GATHERING_COMPLETE) }
    }

    private fun state(s: PeerState) {
        if (!closed) onStateChange.fire { it.onStateChange(this, s) }
    }

    /** Answerer: the first caller that shows the offer's secret becomes the connection. */
    private fun accept(server: ServerSocket, r: Sdp.Remote) {
        val deadline = System.currentTimeMillis() + ACCEPT_MS
        try {
            while (!closed) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                server.soTimeout = left.toInt()
                val s = server.accept()
                val label = try {
                    s.soTimeout = HANDSHAKE_MS
                    val input = DataInputStream(BufferedInputStream(s.getInputStream()))
                    val out = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
                    val f = Frame.read(input)
                    val p = f.bytes.decodeToString().split(' ')
                    if (f.kind != Frame.HELLO || p.size != 5 || p[0] != "HELLO" || p[1] != r.ufrag || p[2] != ufrag ||
                        Sdp.fingerprint(p[3]) != r.fingerprint
                    ) throw IOException("not the offerer")
                    Frame(Frame.ACK, "ACK $secret".encodeToByteArray()).write(out)
                    out.flush()
                    s.soTimeout = 0
                    p[4]
                } catch (e: IOException) {
                    runCatching { s.close() }
                    continue
                }
                runCatching { server.close() }
                run(s, DataChannel(this, label).also { channel = it }, r)
                return
            }
        } catch (_: IOException) {
            // Timed out, or closed under us.
        }
        runCatching { server.close() }
        state(PeerState.RTC_FAILED)
    }

    /** Offerer: dials the answer's candidates in order until one shows the answer's secret. */
    private fun dial(r: Sdp.Remote) {
        val deadline = System.currentTimeMillis() + DIAL_MS
        while (!closed && System.currentTimeMillis() < deadline) {
            for ((ip, port) in r.dial) {
                if (closed) return
                val s = Socket()
                try {
                    s.connect(InetSocketAddress(ip, port), CONNECT_MS)
                    s.soTimeout = HANDSHAKE_MS
                    val out = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
                    Frame(Frame.HELLO, "HELLO $ufrag ${r.ufrag} $secret ${channel!!.label()}".encodeToByteArray()).write(out)
                    out.flush()
                    val f = Frame.read(DataInputStream(BufferedInputStream(s.getInputStream())))
                    val p = f.bytes.decodeToString().split(' ')
                    if (f.kind != Frame.ACK || p.size != 2 || Sdp.fingerprint(p[1]) != r.fingerprint)
                        throw IOException("not the answerer")
                    s.soTimeout = 0
                } catch (e: IOException) {
                    runCatching { s.close() }
                    continue
                }
                run(s, channel!!, r)
                return
            }
            try { Thread.sleep(RETRY_MS) } catch (_: InterruptedException) { return }
        }
        state(PeerState.RTC_FAILED)
    }

    /** The connected socket: the writer gets its own thread, and this thread becomes the reader. */
    private fun run(s: Socket, ch: DataChannel, r: Sdp.Remote) {
        s.tcpNoDelay = true
        val l = Link(s)
        synchronized(this) {
            if (closed) { runCatching { s.close() }; return }
            link = l
        }
        route = "tcp ${s.localAddress.hostAddress}:${s.localPort} -> ${s.inetAddress.hostAddress}:${s.port}"
        ch.opened(minOf(config.maxMessageSize, r.maxMessage ?: config.maxMessageSize))
        daemon("rtc-writer") { l.write() }
        state(PeerState.RTC_CONNECTED)
        // The answerer's handlers go on the channel inside onDataChannel, so no message is read
        // before it returns.
        if (offerer == true) ch.onOpen.fire { it.onOpen(ch) }
        else if (!closed) onDataChannel.fire { it.onDataChannel(this, ch) }
        l.read(ch)
    }

    internal fun send(f: Frame) { link?.queue?.add(f) }

    private inner class Link(private val socket: Socket) {
        val queue = LinkedBlockingQueue<Frame>()
        @Volatile private var dead = false

        fun write() {
            val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream(), 1 shl 16))
            try {
                while (true) {
                    val f = queue.take()
                    if (f === END) { out.flush(); socket.shutdownOutput(); return }
                    f.write(out)
                    if (queue.isEmpty()) out.flush()
                    f.from?.written(f.bytes.size)
                }
            } catch (e: Exception) {
                // The reader hears of it through the closed socket.
                runCatching { socket.close() }
            }
        }

        fun read(ch: DataChannel) {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream(), 1 shl 16))
            var why: String? = null
            try {
                while (true) {
                    val f = Frame.read(input)
                    if (closed) continue // draining after a local close, until the remote closes
                    when (f.kind) {
                        Frame.TEXT -> ch.text(f.bytes.decodeToString())
                        Frame.BINARY -> ch.binary(f.bytes)
                        Frame.CHANNEL_CLOSE -> ch.remoteClosed(null)
                        Frame.PEER_CLOSE -> {
                            ch.remoteClosed(null)
                            state(PeerState.RTC_CLOSED)
                            synchronized(this@PeerConnection) { closed = true }
                            forget()
                            queue.clear(); queue.add(END)
                            return
                        }
                    }
                }
            } catch (_: EOFException) {
            } catch (e: IOException) {
                why = e.message ?: e.javaClass.simpleName
            } finally {
                dead = true
                if (!closed) {
                    ch.remoteClosed(why)
                    state(PeerState.RTC_DISCONNECTED)
                }
                if (closed) runCatching { socket.close() }
                queue.add(END)
            }
        }

        /** A local close: pending messages are dropped, the remote is told, the socket closes. */
        fun finish() {
            queue.clear()
            if (dead) { runCatching { socket.close() }; return }
            queue.add(Frame(Frame.PEER_CLOSE, ByteArray(0)))
            queue.add(END)
            daemon("rtc-cut") { Thread.sleep(CUT_MS); runCatching { socket.close() } }
        }
    }

    companion object {
        /** Creates an unconnected peer; nothing happens until a channel or a remote description. */
        @JvmStatic
        fun createPeer(config: PeerConnectionConfiguration) = PeerConnection(config)

        private val END = Frame('-', ByteArray(0))
        private const val ACCEPT_MS = 30_000L
        private const val DIAL_MS = 10_000L
        private const val CONNECT_MS = 1_000
        private const val HANDSHAKE_MS = 3_000
        private const val RETRY_MS = 200L
        private const val CUT_MS = 2_000L

        private fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true }.start()
    }
}
