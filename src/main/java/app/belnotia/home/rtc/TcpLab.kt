/*
 * The tcppunch lab of RtcSpike: a PC side (RtcHost with TcpAnswer) and a TV side (RtcLink with TCP
 * options) in one process, joined by a signaller that hands the answer to the TV late, as the
 * account would. Each round builds a new link, punches the TCP way (or races it against the channel),
 * moves a file over it from an in-process API and prints the times.
 */
package app.belnotia.home.rtc

import app.belnotia.core.home.RtcLink
import app.belnotia.core.home.RtcSignaller
import app.belnotia.core.home.TcpPunch
import app.belnotia.home.Ranges
import app.belnotia.home.Tls
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.random.Random

/**
 * Punches the TCP way between a PC and a TV side [rounds] times and moves [mb] MB over each link.
 * [pc] and [tv] are each side's STUN server over TCP ("host:port"); null for either gives both a
 * LoopbackStun on 127.0.0.1. The answer reaches the TV [late] ms after the PC starts its punch.
 * [trace] prints every punch attempt; [ways] says whether the channel races too.
 */
fun tcpLab(pc: String?, tv: String?, rounds: Int, mb: Int, late: Long, trace: Boolean, ways: RtcLink.Ways) {
    if (trace) TcpPunch.trace = { println("  trace: $it") }
    val stun = if (pc == null || tv == null) LoopbackStun() else null
    val local = stun?.let { InetAddress.getByName("127.0.0.1") }
    val pcStun = listOf(stun?.address ?: pc!!)
    val tvStun = listOf(stun?.address ?: tv!!)

    // The PC's API, as RtcHost relays to it: one file of random bytes, with single ranges.
    val data = Random.nextBytes(mb * 1_000_000)
    val api = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16)
    api.createContext("/belnotia/v1/file/lab.bin") { ex ->
        val part = Ranges.parse(ex.requestHeaders.getFirst("Range"), data.size.toLong()) as? Ranges.Part
        val from = part?.start?.toInt() ?: 0
        val to = part?.end?.toInt() ?: (data.size - 1)
        if (part != null) ex.responseHeaders.set("Content-Range", "bytes $from-$to/${data.size}")
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(if (part != null) 206 else 200, (to - from + 1).toLong())
        ex.responseBody.use { it.write(data, from, to - from + 1) }
    }
    api.start()

    val tls = Tls.create("Belnotia tcppunch")
    val host = RtcHost({ api.address.port }, tls.key, tls.certificate, stun = emptyList())
    val answerer = TcpAnswer(host, tls.sslContext(), local, pcStun)
    println("tcppunch: PC STUN ${pcStun[0]}, TV STUN ${tvStun[0]}, $rounds round(s) of $mb MB, answer ${late} ms late, ways $ways")
    try {
        repeat(rounds) { n ->
            // The punch starts as the answer leaves the PC, and the TV gets it late ms later.
            val signaller = RtcSignaller { offer ->
                val a = answerer.answer(offer)
                a.go()
                Thread.sleep(late)
                a.sdp
            }
            val link = RtcLink(
                "lab", tls.fingerprint, signaller, log = { println("  tv: $it") }, stun = emptyList(),
                tcp = RtcLink.TcpOptions(tvStun, local, ways),
            )
            try {
                val t0 = System.nanoTime()
                link.connected()
                val ms = (System.nanoTime() - t0) / 1_000_000
                println("round ${n + 1}: connected in $ms ms by ${link.way} (${link.route})")
                val t1 = System.nanoTime()
                val got = java.io.ByteArrayOutputStream(data.size)
                link.fetch("/belnotia/v1/file/lab.bin", 0, data.size - 1L, windowed = true).use { r ->
                    val buf = ByteArray(1 shl 20)
                    while (true) { val k = r.read(buf, 0, buf.size); if (k < 0) break; got.write(buf, 0, k) }
                }
                val secs = (System.nanoTime() - t1) / 1e9
                val same = got.toByteArray().contentEquals(data)
                println("round ${n + 1}: ${got.size() / 1_000_000} MB in ${"%.2f".format(secs)} s = " +
                    "${"%.0f".format(got.size() * 8L / 1e6 / secs)} Mbit/s (${if (same) "same bytes" else "BYTES DIFFER"})")
            } catch (e: Exception) {
                println("round ${n + 1}: failed: ${e.message}")
            } finally {
                link.close()
                host.dropPeers()
            }
        }
    } finally {
        host.close()
        api.stop(0)
        stun?.close()
    }
}
