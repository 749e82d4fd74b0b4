/*
 * Runs an mDNS responder for this server, and offers a one-shot probe that finds other servers.
 * start binds the shared multicast port, joins the group on each private interface, then starts a
 * daemon receive loop and a daemon announcer. The loop passes each question that mdnsAsks accepts
 * to answer, which picks the local networks containing the sender and replies by unicast or
 * multicast. Both answer and announce build replies with answerFor and switch the socket's
 * interface inside synchronized(s), because the two run on different threads.
 */
package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import java.io.IOException
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException

/**
 * The mDNS responder: answers questions for this server on the private networks it has
 * joined, and announces itself unasked when it starts.
 *
 * SO_REUSEADDR lets it share 5353 with other responders on the machine.
 */
class MdnsResponder(
    private val instance: String,
    private val serverId: String,
    private val port: () -> Int,
    private val secure: () -> Secure? = { null },
) {
    companion object {
        const val MDNS_PORT = 5353
        val GROUP: InetAddress = InetAddress.getByName("224.0.0.251")

        /** Which of our local networks may we answer on? Only the one the query came
         *  from — never flood the rest.
         *
         *  The prefix is taken from each local interface (falling back to /24), and the
         *  sender must fall inside that network. Duplicate addresses are dropped. */
        fun answerable(sender: Inet4Address, locals: List<Net.Local>): List<Net.Local> {
            fun net(l: Net.Local): Int {
                val p = l.prefix.takeIf { it in 1..32 } ?: 24
                val mask = (-1) shl (32 - p)
                return Net.toInt(l.address) and mask
            }
            return locals
                .filter { net(it) == (Net.toInt(sender) and (-1 shl (32 - (it.prefix.takeIf { p -> p in 1..32 } ?: 24)))) }
                .distinctBy { it.ip }
        }

        /**
         * Whether any question asks for the **unicast** response — the QU bit, the top
         * bit of the question's class.
         */
        fun wantsUnicast(d: ByteArray): Boolean {
            if (d.size < 12) return false
            // QDCOUNT, big-endian, sits at bytes 4–5 of the 12-byte header, and the questions
            // start right after the header.
            val qd = ((d[4].toInt() and 0xFF) shl 8) or (d[5].toInt() and 0xFF)
            var off = 12
            repeat(qd) {
                while (off < d.size) {
                    val len = d[off].toInt() and 0xFF
                    // A zero-length label ends the name.
                    if (len == 0) { off++; break }
                    // A label whose top two bits are set is a two-byte compression pointer, which
                    // also ends the name.
                    if (len and 0xC0 == 0xC0) { off += 2; break }
                    off += 1 + len
                }
                // A question cut short before its type and class counts as not asking for unicast.
                if (off + 4 > d.size) return false
                // high bit of the class, after the two-byte type
                if (d[off + 2].toInt() and 0x80 != 0) return true
                off += 4
            }
            return false
        }

        /**
         * Ask, once, from a throwaway port, and collect the answers that arrive within
         * [waitMillis].
         */
        fun probe(waitMillis: Int = 2000): List<BelnotiaHome.Found> {
            val found = linkedSetOf<BelnotiaHome.Found>()
            MulticastSocket(0).use { s ->
                s.soTimeout = 300
                val q = BelnotiaHome.mdnsQuery()
                // ask on every network
                for (l in Net.privateIpv4().distinctBy { it.nif.name }) {
                    runCatching {
                        s.networkInterface = l.nif
                        s.send(DatagramPacket(q, q.size, InetSocketAddress(GROUP, MDNS_PORT)))
                    }
                }
                val until = System.currentTimeMillis() + waitMillis
                val buf = ByteArray(9000)
                while (System.currentTimeMillis() < until) {
                    val p = DatagramPacket(buf, buf.size)
                    try { s.receive(p) } catch (_: SocketTimeoutException) { continue }
                    // The buffer is reused, so only the received bytes are copied out. The linked
                    // set drops duplicate finds and keeps them in arrival order.
                    found.addAll(BelnotiaHome.mdnsFound(p.data.copyOfRange(p.offset, p.offset + p.length)))
                }
            }
            return found.toList()
        }
    }

    /** Each of our addresses needs its own answer: multi-homed, each interface answers. */
    private fun answerFor(ip: String): ByteArray {
        // The secure settings and port() are read on every answer, so replies always carry their
        // current values.
        val s = secure()
        return BelnotiaHome.mdnsAnswer(
            instance = instance, host = instance, ipv4 = ip, port = port(),
            serverId = serverId,
            fingerprint = s?.fingerprint, tlsPort = s?.port ?: 0,
        )
    }

    // This is set only after at least one group join succeeds. Until then, announce does nothing.
    private var socket: MulticastSocket? = null
    // The loop thread reads this flag, so it is volatile.
    @Volatile var running = false
        private set

    fun start(): Boolean {
        val s = try {
            // The socket is created unbound so that reuseAddress can take effect before bind.
            MulticastSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(MDNS_PORT))
                timeToLive = 255
            }
        } catch (e: Exception) {
            Log.warn("mDNS: UDP 5353 unavailable (${e.message}); the TVs can still find this PC on port ${port()}")
            return false
        }

        var joined = 0
        Net.privateIpv4().distinctBy { it.nif.name }.forEach { l ->
            runCatching { s.joinGroup(InetSocketAddress(GROUP, MDNS_PORT), l.nif); joined++ }
                .onFailure { e -> Log.warn("mDNS: cannot join on ${l.nif.displayName}: ${e.message}") }
        }
        // With no group joined, the socket is closed and start reports failure.
        if (joined == 0) { Log.warn("mDNS: no network to listen on"); s.close(); return false }

        socket = s
        running = true
        // Both threads are daemons, so they never keep the process alive.
        Thread({ loop(s) }, "mdns").apply { isDaemon = true }.start()
        // Announce unasked: once immediately, once a second later.
        Thread({
            runCatching { announce(); Thread.sleep(1000); announce() }
        }, "mdns-announce").apply { isDaemon = true }.start()
        Log.info("mDNS: answering for $instance on $joined network(s)")
        return true
    }

    // Closing the socket makes the blocked receive throw, and the loop then returns.
    fun stop() { running = false; runCatching { socket?.close() } }

    private fun loop(s: MulticastSocket) {
        val buf = ByteArray(9000)
        while (running) {
            val p = DatagramPacket(buf, buf.size)
            // Any error other than a timeout, such as the socket closing on stop, ends the loop.
            try { s.receive(p) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { return }
            val data = p.data.copyOfRange(p.offset, p.offset + p.length)

            // A failed answer is logged, and the loop goes on receiving.
            runCatching {
                if (!BelnotiaHome.mdnsAsks(data)) return@runCatching
                answer(s, data, p)
            }.onFailure { e -> Log.warn("mDNS: answer failed: ${e.message}") }
        }
    }

    @Throws(IOException::class)
    private fun answer(s: MulticastSocket, query: ByteArray, from: DatagramPacket) {
        // Answer only on our networks that share the asker's network.
        val sender = from.address as? Inet4Address ?: return
        val locals = answerable(sender, Net.privateIpv4())
        if (locals.isEmpty()) return

        // A reply goes straight back to the asker when the question sets the QU bit or comes from
        // a port other than 5353. Otherwise it is multicast on each matching interface.
        if (wantsUnicast(query) || from.port != MDNS_PORT) {
            for (l in locals.distinctBy { it.ip }) {
                val a = answerFor(l.ip)
                s.send(DatagramPacket(a, a.size, from.socketAddress))
            }
        } else {
            for (l in locals.distinctBy { it.ip }) {
                val a = answerFor(l.ip)
                // choosing the interface and sending are held together, so another
                // sender cannot switch the interface in between
                synchronized(s) {
                    s.networkInterface = l.nif
                    s.send(DatagramPacket(a, a.size, InetSocketAddress(GROUP, MDNS_PORT)))
                }
            }
        }
    }

    /** Announce on every private network without being asked. */
    fun announce() {
        val s = socket ?: return
        // This goes one address at a time, so an interface with two addresses sends two
        // announcements. A failure on one address is swallowed and does not stop the rest.
        for (l in Net.privateIpv4().distinctBy { it.ip }) {
            runCatching {
                val a = answerFor(l.ip)
                synchronized(s) {
                    s.networkInterface = l.nif
                    s.send(DatagramPacket(a, a.size, InetSocketAddress(GROUP, MDNS_PORT)))
                }
            }
        }
    }
}
