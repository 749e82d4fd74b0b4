/*
 * Runs a minimal STUN responder on an ephemeral loopback TCP port, published as address, on a
 * daemon thread that the constructor starts. For each connection it reads one 20-byte request,
 * writes one binding success response and closes the socket. close() makes accept throw, which
 * ends the loop.
 */
package app.belnotia.home.rtc

import java.io.Closeable
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket

/**
 * A tiny STUN server, only good enough for loopback connections.
 * It answers every binding request with the caller's own loopback address
 * as the XOR-MAPPED-ADDRESS.
 */
class LoopbackStun : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val address = "127.0.0.1:${server.localPort}"
    init {
        Thread(::loop, "loopback-stun").apply { isDaemon = true }.start()
    }
    private fun loop() {
        while (true) {
            val s = try {
                server.accept()
            } catch (_: Exception) {
                return
            }
            s.use {
                runCatching {
                    val req = ByteArray(20)
                    DataInputStream(s.getInputStream()).readFully(req)
                    val ip = s.inetAddress.address
                    val xPort = (s.port xor 0x2112)
                    val magic = byteArrayOf(0x21, 0x12, 0xa4.toByte(), 0x42)
                    val attr = byteArrayOf(
                        0x00, 0x20, 0x00, 0x08, 0, 0x01,
                        (xPort shr 8).toByte(), xPort.toByte()
                    ) + ByteArray(4) { (ip[it].toInt() xor magic[it].toInt()).toByte() }
                    // The length byte counts only the 12-byte attribute, and request bytes 4 to 20
                    // (cookie and transaction ID) are echoed so the client can match the reply.
                    val resp = byteArrayOf(0x01, 0x01, 0x00, attr.size.toByte()) +
                        req.copyOfRange(4, 20) + attr
                    s.getOutputStream().write(resp)
                    s.getOutputStream().flush()
                }
            }
        }
    }
    override fun close() { server.close() }
}
