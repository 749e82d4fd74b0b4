/*
 * Finds the public IPv4 address and port a NAT maps a local TCP port to, using STUN over TCP. It
 * then opens a direct TLS connection between a PC and a TV by simultaneous TCP open from that same
 * local port, and carries framed messages over it. Each side calls prepare, which runs stun, to
 * fix its local port, and the two sides swap Endpoints. PcSide.punch then listens and, after 1300
 * ms, connects to the TV's ports, while TvSide.connect connects to the PC right away. Both run an
 * Attempts race, where the first socket to pass TLS, the certificate pin and the nonce check
 * completes one CompletableFuture and the rest are closed. Pipe uses the same 5-byte frame header
 * that carries the TV's nonce hello.
 */
package app.belnotia.core.home

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlin.math.min

/**
 * Simultaneous TCP open.
 *
 * Both sides learn their public `IP:port` from a STUN server and then connect to each
 * other from that same local port; the PC also listens on it. Whatever connects first
 * is finished with TLS and wins, everything else is closed.
 */
object TcpPunch {
    /** Pause between failed connects to the same target. */
    private const val RETRY_MS = 60L

    /** The IPv4 wildcard address, used when no local address is given. */
    private val anyV4: InetAddress = InetAddress.getByAddress(byteArrayOf(0, 0, 0, 0))

    /** Diagnostic sink; null means no tracing. */
    @Volatile var trace: ((String) -> Unit)? = null

    /**
     * ip and port are the public mapping reported by STUN; localPort is the local port actually
     * bound, which later sockets must bind again to reuse that mapping.
     */
    data class Seen(val ip: String, val port: Int, val localPort: Int)

    /** Creates the bound sockets used by binds, accepts and connects; replaceable through [ports]. */
    interface Ports {
        /**
         * Must return a socket already bound to at; boundSocket and Attempts rely on that and only
         * add options or connect.
         */
        fun socket(at: InetSocketAddress): Socket
        fun server(at: InetSocketAddress, backlog: Int): ServerSocket
    }

    /** Plain JDK sockets with SO_REUSEADDR set before binding. */
    object JdkPorts : Ports {
        override fun socket(at: InetSocketAddress): Socket = Socket().apply {
            // Set before bind so the listener and the connects of one race can ask for the same
            // local port; a refused bind is counted by Attempts.refusedBinds.
            reuseAddress = true
            bind(at)
        }

        override fun server(at: InetSocketAddress, backlog: Int): ServerSocket = ServerSocket().apply {
            reuseAddress = true
            bind(at, backlog)
        }
    }

    /**
     * Read on every bind, so a replacement takes effect for the next socket created, including
     * ones in a race already running.
     */
    @Volatile var ports: Ports = JdkPorts

    /**
     * Learn the address the world sees `localPort` by, from the STUN servers in order.
     * null when none answer inside the budget.
     */
    fun stun(
        servers: List<String>,
        /** Local address to bind; null for any. */
        local: InetAddress?,
        /** Local port to ask from; 0 picks a free one. */
        localPort: Int = 0,
        budgetMs: Long = 3000,
    ): Seen? {
        // The same port is used for the STUN request and later for punching, so a fixed localPort
        // ties the public mapping to a known local port.
        val port = if (localPort != 0) localPort else freePort(local)
        val until = System.currentTimeMillis() + budgetMs
        for (s in servers) {
            val left = until - System.currentTimeMillis()
            if (left < 50) break
            // Each server gets at most 1500 ms. With the default 3000 ms budget, the first server
            // gets 1500, and a second gets what is left (about 1500 if the first timed out), then
            // the loop stops once under 50 ms remain. Any exception counts as no answer.
            val seen = runCatching { stunOnce(s, local, port, min(TcpWire.STUN_MS.toLong(), left).toInt()) }.getOrNull()
            trace?.invoke("stun $s from :$port: ${if (seen != null) "port ${seen.port}" else "nothing"}")
            if (seen != null) return seen
        }
        return null
    }

    /** A currently free local port, found by binding a server socket to port 0 and closing it. */
    fun freePort(local: InetAddress?): Int = ServerSocket().use {
        it.reuseAddress = true
        it.bind(InetSocketAddress(local ?: anyV4, 0))
        it.localPort
    }

    /** A socket bound to [port] through [ports], with TCP_NODELAY. */
    private fun boundSocket(local: InetAddress?, port: Int): Socket =
        ports.socket(InetSocketAddress(local ?: anyV4, port)).apply {
            setTcpNoDelay(true)
        }

    /**
     * One STUN Binding Request (RFC 5389) over TCP from [port]. null when the server has
     * no IPv4 address or the answer is not a matching, parsable Binding Success.
     */
    internal fun stunOnce(server: String, local: InetAddress?, port: Int, timeoutMs: Int): Seen? {
        // "host:19302" gives port 19302; a string without ':' stays whole in both halves, so
        // toIntOrNull fails and the default 3478 is used.
        val host = server.substringBeforeLast(':')
        val p = server.substringAfterLast(':').toIntOrNull() ?: 3478
        val address = InetAddress.getAllByName(host).firstOrNull { it is Inet4Address } ?: return null

        val s = boundSocket(local, port)
        try {
            // Linger 0 makes close reset the connection instead of leaving it in TIME_WAIT, so the
            // same local port can be bound again at once for the punch.
            s.setSoLinger(true, 0)
            s.connect(InetSocketAddress(address, p), timeoutMs)
            s.soTimeout = timeoutMs

            val tx = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val req = ByteArray(20)
            req[0] = 0x00; req[1] = 0x01                     // Binding Request
            // length stays 0
            req[4] = 0x21; req[5] = 0x12; req[6] = 0xA4.toByte(); req[7] = 0x42  // magic cookie
            tx.copyInto(req, 8)
            s.getOutputStream().apply { write(req); flush() }

            val input = DataInputStream(s.getInputStream())
            val head = ByteArray(20).also { input.readFully(it) }
            // The reply must be a Binding Success Response (type 0x0101) carrying the same 12-byte
            // transaction ID; otherwise it is ignored.
            if (head[0].toInt() != 0x01 || head[1].toInt() != 0x01) return null
            if (!tx.contentEquals(head.copyOfRange(8, 20))) return null
            val len = ((head[2].toInt() and 0xff) shl 8) or (head[3].toInt() and 0xff)
            // Caps the body allocation; a larger declared length is treated as no answer rather
            // than read.
            if (len > 2048) return null
            val body = ByteArray(len).also { input.readFully(it) }
            val mapped = parseMapped(body) ?: return null
            // s.localPort is reported, not port, so a port-0 bind still records the real local
            // port.
            return Seen(mapped.first, mapped.second, s.localPort)
        } finally {
            // Only the port number is kept; the socket itself is closed either way.
            runCatching { s.close() }
        }
    }

    /** Prefers XOR-MAPPED-ADDRESS (0x0020, or the older 0x8020) to MAPPED-ADDRESS (0x0001). IPv4 only. */
    internal fun parseMapped(body: ByteArray): Pair<String, Int>? {
        var i = 0
        var plain: Pair<String, Int>? = null
        // Walks type-length-value attributes. The value starts 4 bytes after each header and is
        // padded to a multiple of 4, so len 5 moves i by 4+5+3 = 12 and len 8 by 12.
        while (i + 4 <= body.size) {
            val type = ((body[i].toInt() and 0xff) shl 8) or (body[i + 1].toInt() and 0xff)
            val len = ((body[i + 2].toInt() and 0xff) shl 8) or (body[i + 3].toInt() and 0xff)
            val v = i + 4
            if (v + len > body.size) break
            // Only IPv4 entries (family byte 0x01) with at least 8 value bytes are read.
            if ((type == 0x0020 || type == 0x8020 || type == 0x0001) && len >= 8 && body[v + 1].toInt() == 0x01) {
                val xor = type != 0x0001
                // In XOR forms the port is XORed with the cookie's top 16 bits, e.g. raw 0x3012
                // xor 0x2112 = 0x1100 = 4352, and each address byte with the matching cookie byte.
                val port = (((body[v + 2].toInt() and 0xff) shl 8) or (body[v + 3].toInt() and 0xff)) xor
                    (if (xor) 0x2112 else 0)
                val cookie = byteArrayOf(0x21, 0x12, 0xA4.toByte(), 0x42)
                fun b(k: Int) = (body[v + 4 + k].toInt() xor if (xor) cookie[k].toInt() else 0) and 0xff
                val ip = "${b(0)}.${b(1)}.${b(2)}.${b(3)}"
                // A XOR address returns at once; a plain one is only kept as a fallback, and the
                // last such entry wins.
                if (xor) return Pair(ip, port)
                plain = Pair(ip, port)
            }
            i = v + len + (4 - len % 4) % 4
        }
        return plain
    }

    // ---- Sockets --------------------------------------------------------

    /** Client-side TLS over an already connected socket, pinned to the server certificate's SHA-256. */
    fun tlsClient(s: Socket, pin: String): SSLSocket {
        // Accepts pins with upper case or colons, so "AB:CD:…" becomes "abcd…" to match the
        // lowercase hex digest below.
        val want = pin.lowercase().replace(":", "")
        // Trusts only a leaf certificate whose SHA-256 matches the pin.
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String) =
                throw CertificateException("not a server")

            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String) {
                val leaf = chain?.firstOrNull() ?: throw CertificateException("no certificate")
                // Hashes the DER encoding of the first certificate only; the rest of the chain and
                // host names are not checked.
                val got = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                    .joinToString("") { "%02x".format(it) }
                if (got != want) throw CertificateException("not the pinned certificate")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ctx = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trust), SecureRandom())
        }
        // autoClose true means closing the SSLSocket also closes s.
        val socket = ctx.socketFactory.createSocket(s, s.inetAddress.hostAddress, s.port, true) as SSLSocket
        socket.useClientMode = true
        // Bounded handshake, so a silent peer cannot hang this thread.
        socket.soTimeout = TcpWire.HANDSHAKE_MS
        socket.startHandshake()
        // The 5 s limit only covers the handshake; reads after it block without a timeout.
        socket.soTimeout = 0
        return socket
    }

    /** The future's value, or null when it fails or takes longer than [ms]. */
    fun <T> await(f: CompletableFuture<T>, ms: Long): T? =
        try { f.get(ms, TimeUnit.MILLISECONDS) } catch (e: Exception) { null }

    /**
     * The PC's side: listens on its STUN-mapped local port and connects to the TV's
     * ports from it, accepts TLS as the server and checks the TV's nonce.
     */
    class PcSide(val seen: Seen, private val local: InetAddress?) {
        /** What the TV is told: the public address, without a nonce. */
        val endpoint = TcpWire.Endpoint(seen.ip, seen.port)

        /** The race started by [punch], if any. */
        var attempts: Attempts? = null
            /**
             * Replaced on each punch, so cancel only reaches the latest race.
             */
            private set

        /**
         * Races a listener and delayed connects to every port [TcpWire.ports] gives for
         * the TV; completes with the first socket whose handshake and nonce check pass.
         *
         * @param tv    the TV's punch point and the nonce it must answer with
         * @param tls   the server-side TLS context
         */
        fun punch(tv: TcpWire.Endpoint, tls: javax.net.ssl.SSLContext): CompletableFuture<SSLSocket> {
            // The race reuses the STUN-mapped local port so outgoing packets leave through the
            // same NAT mapping the TV was told about.
            val a = Attempts(local, seen.localPort).also { attempts = it }
            // All ports TcpWire.ports gives for the TV's port are tried in parallel, one thread
            // each.
            val targets = TcpWire.ports(tv.port).map { InetSocketAddress(tv.ip, it) }
            // 1300 ms of listening before the connects start, plus 6000 ms for them, so both end
            // at the same deadline.
            val until = System.currentTimeMillis() + TcpWire.PC_DELAY_MS + TcpWire.TRY_MS

            // Shared by the listener and the connects.
            val finish: (Socket) -> SSLSocket = { s ->
                val ssl = tls.socketFactory.createSocket(s, s.inetAddress.hostAddress, s.port, true) as SSLSocket
                ssl.useClientMode = false
                ssl.soTimeout = TcpWire.HANDSHAKE_MS
                ssl.startHandshake()
                // The TV must open with "T <nonce>"; anything else is closed.
                val hello = Pipe.readFrame(DataInputStream(ssl.inputStream))
                val line = hello?.takeIf { it.first == TcpWire.TEXT }?.second?.decodeToString()
                if (line != "T ${tv.nonce}") {
                    // A clean end before any frame gives a null hello, which fails the check like
                    // a wrong nonce. The throw makes the attempt count as ended.
                    runCatching { ssl.close() }; throw IOException("not this TV")
                }
                ssl.soTimeout = 0
                ssl
            }
            // The listener starts now, the connects 1300 ms later.
            a.listen(until, finish)
            // The listener is registered before the connects, so its count is already in running
            // when connect threads start ending.
            a.start(targets, until, delayMs = TcpWire.PC_DELAY_MS, finish)
            // Once anything completes the result, the losing sockets and the listener are closed;
            // the winner was already taken out of the open set.
            a.result.whenComplete { _, _ -> a.settle() }
            return a.result
        }

        fun cancel() { attempts?.cancel() }

        companion object {
            /** Runs STUN first; null when no server answered. */
            fun prepare(
                servers: List<String> = TcpWire.STUN,
                local: InetAddress? = null,
                budgetMs: Long = 3000,
            ): PcSide? = stun(servers, local, budgetMs = budgetMs)?.let { PcSide(it, local) }
        }
    }

    /**
     * The TV's side: it only connects out, with no listener and no delay, and proves itself with
     * its nonce after checking the PC's certificate pin.
     */
    class TvSide(val seen: Seen, private val local: InetAddress?) {
        /** 16 random bytes in hex; sent first over TLS so the PC can tell this TV from a stranger. */
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

        /** What the PC is told: the public address and the nonce. */
        val endpoint = TcpWire.Endpoint(seen.ip, seen.port, nonce)

        /**
         * Replaced on each connect, so cancel and settle reach only the latest race.
         */
        private var attempts: TcpPunch.Attempts? = null

        /**
         * Connects from the mapped local port to the PC for up to 6 s, pins its
         * certificate and sends the nonce.
         */
        fun connect(pc: TcpWire.Endpoint, pin: String): CompletableFuture<SSLSocket> {
            // Binds the STUN-mapped local port again so the connection leaves through the mapping
            // sent to the PC.
            val a = TcpPunch.Attempts(local, seen.localPort).also { attempts = it }
            a.start(
                listOf(InetSocketAddress(pc.ip, pc.port)),
                System.currentTimeMillis() + TcpWire.TRY_MS,
                finish = { s ->
                    val tls = tlsClient(s, pin)
                    val out = tls.outputStream
                    Pipe.writeFrame(out, TcpWire.TEXT, "T ${nonce}".encodeToByteArray())
                    tls
                },
            )
            // Unlike PcSide.punch, nothing here calls settle when the result completes; the caller
            // can do it through settle.
            return a.result
        }

        fun cancel() { attempts?.cancel() }

        /** Stops further attempts and closes what is still open, leaving the result alone. */
        fun settle() { attempts?.settle() }

        companion object {
            /** Same as [PcSide.prepare]. */
            fun prepare(
                servers: List<String> = TcpWire.STUN,
                local: InetAddress? = null,
                budgetMs: Long = 3000,
            ): TvSide? = stun(servers, local, budgetMs = budgetMs)?.let { TvSide(it, local) }
        }
    }

    /**
     * Connects and a listener racing for one TLS socket on the same local port. The first
     * to finish completes [result]; the last one to end without success fails it.
     */
    class Attempts(private val local: InetAddress?, private val port: Int) {
        /**
         * Everything that must be closed when the race stops: the listener and connecting sockets.
         * A winning socket is removed before it completes result.
         */
        private val open = ConcurrentHashMap.newKeySet<Closeable>()
        /**
         * Set by cancel or settle; connect loops and the accept loop check it before each new try.
         */
        private val stopped = AtomicBoolean(false)
        /**
         * running and ended are guarded by synchronized(this). When ended reaches running and
         * result is not yet done, the race fails. For example, 3 targets plus a bound listener
         * give running 4, and the fourth one to end fails result.
         */
        private var running = 0
        private var ended = 0
        val result = CompletableFuture<SSLSocket>()
        val attempts: Int get() = tries.get()
        val refusedBinds: Int get() = unbound.get()

        /** How many times the bind on `port` was refused. */
        private val unbound = AtomicInteger()
        /**
         * Counts every bound socket that tried to connect, across all targets.
         */
        private val tries = AtomicInteger()

        fun start(
            targets: List<InetSocketAddress>,
            untilMs: Long,
            delayMs: Long = 0,
            finish: (Socket) -> SSLSocket,
        ) {
            // Counted before any thread starts, so an early failure cannot make ended equal
            // running too soon.
            synchronized(this) { running += targets.size }
            for (t in targets) Thread({
                try {
                    if (delayMs > 0) Thread.sleep(delayMs)
                    val s = connect(t, untilMs) ?: return@Thread
                    trace?.invoke("connected :$port -> :${t.port} (${System.currentTimeMillis() % 100_000})")
                    val tls = try { finish(s) } catch (e: Exception) {
                        trace?.invoke("then failed: $e")
                        runCatching { s.close() }
                        throw e
                    }
                    open.remove(s)
                    // Only the first complete succeeds; a later winner's TLS socket is closed so
                    // it does not leak.
                    if (!result.complete(tls)) runCatching { tls.close() }
                } catch (_: Exception) {
                    // a failed attempt only counts as ended below
                } finally {
                    // Runs for success, failure and a null connect alike, so each target ends
                    // exactly once.
                    if (synchronized(this) { ++ended == running } && !result.isDone)
                        result.completeExceptionally(IOException("no TCP connection"))
                }
            }, "tcp-punch").apply { isDaemon = true }.start()
        }

        /**
         * Accepts on the bound port until [untilMs]; each accepted socket is finished on
         * its own thread so one handshake does not hold up the next accept.
         */
        fun listen(untilMs: Long, finish: (Socket) -> SSLSocket) {
            // If the port cannot be bound for listening, the listener is skipped and not counted,
            // so the race rests on the connects alone.
            val server = try {
                ports.server(InetSocketAddress(local ?: anyV4, port), 8)
            } catch (e: IOException) {
                trace?.invoke("listen :$port: ${e.javaClass.simpleName} ${e.message}")
                return
            }
            synchronized(this) { running++ }
            open.add(server)
            Thread({
                try {
                    while (!stopped.get() && !result.isDone) {
                        val left = untilMs - System.currentTimeMillis()
                        if (left <= 0) return@Thread
                        // The accept timeout shrinks to the time left, with at least 1 ms because
                        // 0 would mean wait forever.
                        server.soTimeout = left.toInt().coerceAtLeast(1)
                        // A timeout or a closed server socket (from settle or cancel) ends the
                        // loop.
                        val s = try { server.accept() } catch (_: IOException) { return@Thread }
                        trace?.invoke("accepted :$port <- :${s.port}")
                        synchronized(this) { running++ }
                        Thread({
                            // Accepted sockets are not in the open set but each counts toward
                            // ended; a failed handshake or nonce closes only that socket.
                            val tls = try { finish(s) } catch (_: Exception) {
                                runCatching { s.close() }
                                null
                            }
                            if (tls != null && !result.complete(tls)) runCatching { tls.close() }
                            if (synchronized(this) { ++ended == running } && !result.isDone)
                                result.completeExceptionally(IOException("no TCP connection"))
                        }, "tcp-punch-in").apply { isDaemon = true }.start()
                    }
                } finally {
                    open.remove(server)
                    runCatching { server.close() }
                    if (synchronized(this) { ++ended == running } && !result.isDone)
                        result.completeExceptionally(IOException("no TCP connection"))
                }
            }, "tcp-punch-listen").apply { isDaemon = true }.start()
        }

        /**
         * Retries one target from the shared local port until untilMs or stop. A refused or reset
         * connect, typical while the peer's NAT mapping is not open yet, waits RETRY_MS and tries
         * again. A failed bind ends the attempt at once.
         */
        private fun connect(target: InetSocketAddress, untilMs: Long): Socket? {
            var n = 0
            while (!stopped.get()) {
                val left = untilMs - System.currentTimeMillis()
                if (left <= 0) return null
                val s = try { boundSocket(local, port) } catch (e: IOException) {
                    unbound.incrementAndGet()
                    trace?.invoke("bind :$port for :${target.port}: ${e.javaClass.simpleName} ${e.message}")
                    return null
                }
                open.add(s); n++; tries.incrementAndGet()
                try {
                    s.connect(target, left.toInt().coerceAtLeast(1))
                    // stop may arrive while connect blocks; such a socket is closed instead of
                    // being handed to finish.
                    if (stopped.get()) { s.close(); return null }
                    return s
                } catch (e: IOException) {
                    trace?.invoke("connect :$port -> :${target.port} (attempt $n): ${e.javaClass.simpleName} ${e.message}")
                    open.remove(s)
                    runCatching { s.close() }
                    try { Thread.sleep(RETRY_MS) } catch (_: InterruptedException) { return null }
                }
            }
            return null
        }

        /**
         * Runs once; a second call returns at once.
         */
        fun cancel() {
            if (!stopped.compareAndSet(false, true)) return
            for (c in open) runCatching { c.close() }
            open.clear()
            // If a socket already won, it is closed as well.
            if (!result.completeExceptionally(IOException("cancelled")))
                // When a socket already won, completeExceptionally returns false and that socket
                // is closed, so callers holding the future get a closed socket.
                runCatching { result.getNow(null)?.close() }
        }

        /** Stops further attempts and closes what is still open, without touching the result. */
        fun settle() {
            // Unlike cancel, this may run many times and never closes the winner, because the
            // winner is no longer in open.
            stopped.set(true)
            for (c in open) runCatching { c.close() }
            open.clear()
        }
    }

    /**
     * Framed text and binary messages over a socket. Frames are read on a daemon thread
     * once [start] is called; [onClosed] is called once with the reason.
     */
    class Pipe(
        private val socket: Socket,
        private val onText: (String) -> Unit,
        private val onBinary: (ByteBuffer) -> Unit,
        private val onClosed: (String) -> Unit,
    ) : Closeable {
        /**
         * Writes are buffered up to 163840 bytes and flushed after each frame.
         */
        private val out = BufferedOutputStream(socket.getOutputStream(), 163840)
        /**
         * Becomes true once; close(why) uses it so socket close and onClosed happen only on the
         * first call.
         */
        private val gone = AtomicBoolean(false)

        val isOpen: Boolean get() = !gone.get()

        fun start(): Pipe {
            // Callbacks run on this reader thread, one frame at a time in arrival order.
            Thread({ read() }, "tcp-pipe").apply { isDaemon = true }.start()
            return this
        }

        fun text(line: String) {
            // -1 makes send take the whole encoded array.
            send(TcpWire.TEXT, line.encodeToByteArray(), 0, -1)
        }

        fun binary(buf: ByteBuffer) {
            if (buf.hasArray()) {
                // An array-backed buffer is written straight from its backing array; neither path
                // moves the caller's buffer position.
                send(TcpWire.BINARY, buf.array(), buf.arrayOffset() + buf.position(), buf.remaining())
            } else {
                val b = ByteArray(buf.remaining())
                // duplicate keeps the caller's position unchanged while the bytes are copied out.
                buf.duplicate().get(b)
                send(TcpWire.BINARY, b, 0, b.size)
            }
        }

        /** A negative [len] sends everything from [off] on. */
        private fun send(kind: Byte, bytes: ByteArray, off: Int, len: Int) {
            val n = if (len < 0) bytes.size - off else len
            try {
                // Header, body and flush run under one lock, so frames from different threads
                // never interleave.
                synchronized(out) {
                    out.write(TcpWire.header(kind, n))
                    out.write(bytes, off, n)
                    out.flush()
                }
            } catch (e: IOException) {
                // The pipe is closed before the error is rethrown, so onClosed sees "write failed"
                // first.
                close("write failed")
                throw e
            }
        }

        private fun read() {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream(), 262144))
            try {
                while (!gone.get()) {
                    // Any EOF while reading the header ends the loop as a close by the other side;
                    // an EOF inside a body is an exception.
                    val (kind, bytes) = readFrame(input) ?: break
                    if (kind == TcpWire.TEXT) {
                        onText(bytes.decodeToString())
                        continue
                    }
                    // Every kind other than 'T' goes to onBinary, not just 'B'.
                    onBinary(ByteBuffer.wrap(bytes))
                }
                close("closed by the other side")
            } catch (e: Exception) {
                // After a local close, the blocked read also fails here, but close(why) then
                // returns at once, so onClosed keeps the first reason.
                close("read failed: ${e.javaClass.simpleName}")
            }
        }

        fun close(why: String) {
            // Only the first caller closes the socket and calls onClosed.
            if (!gone.compareAndSet(false, true)) return
            runCatching { socket.close() }
            onClosed(why)
        }

        override fun close() {
            close("closed")
        }

        companion object {
            /** The next frame, or null at a clean end of stream before a header. */
            fun readFrame(input: DataInputStream): Pair<Byte, ByteArray>? {
                // Headers are 5 bytes, parsed by TcpWire.parseHeader; a header it rejects throws
                // "not a frame".
                val h = ByteArray(5)
                try {
                    // readFully throws EOFException when the stream ends before the header is
                    // complete, and that also gives null.
                    input.readFully(h)
                } catch (e: EOFException) {
                    return null
                }
                val (kind, n) = TcpWire.parseHeader(h) ?: throw IOException("not a frame")
                val b = ByteArray(n)
                input.readFully(b)
                return kind to b
            }

            fun writeFrame(out: OutputStream, kind: Byte, bytes: ByteArray) {
                // Header and body go out as one array in one write, then flush.
                out.write(TcpWire.header(kind, bytes.size) + bytes)
                out.flush()
            }
        }
    }
}
