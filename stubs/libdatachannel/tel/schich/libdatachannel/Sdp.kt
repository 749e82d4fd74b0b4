/*
 * Part of the libdatachannel stand-in (see LibDataChannel.kt): the minimal data-channel SDP it writes
 * and reads, and the frames it sends over its TCP connection. Not a WebRTC implementation.
 */
package tel.schich.libdatachannel

import app.belnotia.core.security.Sha256
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.SecureRandom

internal object Sdp {
    private val random = SecureRandom()

    fun token(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** "AB:CD:…" over the sha-256 of [secret], the form of an `a=fingerprint:sha-256` value. */
    fun fingerprint(secret: String): String =
        Sha256.digest(secret.encodeToByteArray()).joinToString(":") { "%02X".format(it) }

    /** The up IPv4 addresses, loopback last (and always there). */
    fun addresses(): List<InetAddress> {
        val all = runCatching {
            NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp }
                .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>()
        }.getOrDefault(emptyList())
        val loopback = InetAddress.getByName("127.0.0.1")
        return all.filter { !it.isLoopbackAddress } + loopback
    }

    /** A host candidate: passive ones carry the listening port, active ones the discard port 9. */
    fun candidate(n: Int, ip: String, port: Int, passive: Boolean) =
        "a=candidate:${n + 1} 1 TCP ${(if (passive) 1_518_280_447L else 1_518_214_911L) - n} $ip $port typ host " +
            "tcptype ${if (passive) "passive" else "active"}"

    fun write(
        session: Long, ufrag: String, pwd: String, fingerprint: String, setup: String,
        maxMessage: Int, candidates: List<String>, complete: Boolean,
    ): String = buildList {
        add("v=0")
        add("o=- $session 0 IN IP4 127.0.0.1")
        add("s=-")
        add("t=0 0")
        add("a=group:BUNDLE 0")
        add("m=application 9 UDP/DTLS/SCTP webrtc-datachannel")
        add("c=IN IP4 0.0.0.0")
        add("a=mid:0")
        add("a=ice-ufrag:$ufrag")
        add("a=ice-pwd:$pwd")
        add("a=fingerprint:sha-256 $fingerprint")
        add("a=setup:$setup")
        add("a=sctp-port:5000")
        add("a=max-message-size:$maxMessage")
        addAll(candidates)
        if (complete) add("a=end-of-candidates")
    }.joinToString("\r\n", postfix = "\r\n")

    /** What a remote description gives: its ufrag, fingerprint, message size and TCP candidates. */
    class Remote(val ufrag: String, val fingerprint: String, val maxMessage: Int?, val dial: List<Pair<String, Int>>)

    /** Lines this parser doesn't know, such as the ones the app adds, are ignored. */
    fun parse(sdp: String): Remote {
        var ufrag: String? = null
        var fingerprint: String? = null
        var max: Int? = null
        val dial = mutableListOf<Pair<String, Int>>()
        for (raw in sdp.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("a=ice-ufrag:") -> ufrag = line.substringAfter(':').trim()
                line.startsWith("a=fingerprint:sha-256 ", ignoreCase = true) ->
                    fingerprint = line.substringAfter(' ').trim().uppercase()
                line.startsWith("a=max-message-size:") -> max = line.substringAfter(':').trim().toIntOrNull()
                line.startsWith("a=candidate:") -> {
                    val f = line.split(' ')
                    val port = f.getOrNull(5)?.toIntOrNull()
                    if (f.getOrNull(2).equals("TCP", ignoreCase = true) && port != null && port > 0 && "active" !in f)
                        dial += f[4] to port
                }
            }
        }
        return Remote(
            ufrag ?: throw IllegalArgumentException("description without ice-ufrag"),
            fingerprint ?: throw IllegalArgumentException("description without a sha-256 fingerprint"),
            max, dial,
        )
    }
}

/** One message on the wire: a kind byte, a 4-byte big-endian length, the bytes. */
internal class Frame(val kind: Char, val bytes: ByteArray, val from: DataChannel? = null) {
    fun write(out: DataOutputStream) {
        out.writeByte(kind.code)
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    companion object {
        const val HELLO = 'H'
        const val ACK = 'A'
        const val TEXT = 'T'
        const val BINARY = 'B'
        const val CHANNEL_CLOSE = 'X'
        const val PEER_CLOSE = 'C'
        private const val LIMIT = 64 shl 20

        fun read(input: DataInputStream): Frame {
            val kind = input.readUnsignedByte().toChar()
            val n = input.readInt()
            if (n !in 0..LIMIT) throw IOException("bad frame length $n")
            return Frame(kind, ByteArray(n).also { input.readFully(it) })
        }
    }
}
