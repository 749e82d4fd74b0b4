/*
 * Builds PCP MAP requests for TCP port forwarding and decodes MAP responses, working only on byte
 * arrays with no I/O. mapTcpRequest joins a header and MAP data using the big-endian u16/u32
 * helpers and v4Mapped. mapped reads the same offsets back from a response into a Mapped value.
 * The caller supplies the 12-byte nonce, and the decoded nonce can be compared with the one sent.
 */
package app.belnotia.core.home

/**
 * PCP MAP request assembly + response parsing. Pure and deterministic; this only builds / decodes bytes.
 *
 * PCP address fields are 16 bytes, so an IPv4 address is carried IPv4-mapped: 10 zero bytes, FF FF,
 * then the four IPv4 bytes (e.g. 1.2.3.4 -> ::ffff:1.2.3.4).
 */
object Pcp {
    /** Well-known PCP server port. */
    const val PORT = 5351

    /**
     * Build a PCP MAP request: a 24-byte common header (v2, MAP, lifetime, client address) followed by
     * the 36-byte MAP data (nonce, protocol=TCP, reserved, internal port, suggested external port,
     * suggested external address = ::ffff:0.0.0.0).
     */
    fun mapTcpRequest(client: String, nonce: ByteArray, internalPort: Int, externalPort: Int, lifetimeSeconds: Int): ByteArray {
        // The nonce must be exactly 12 bytes, otherwise this throws IllegalArgumentException,
        // because every later MAP data offset depends on that size.
        require(nonce.size == 12)
        // The header is 4 + 4 + 16 = 24 bytes, and the lifetime is written big-endian, so 7200
        // becomes 00 00 1C 20.
        val header = byteArrayOf(
            2, 1, 0, 0,                 // ver=2, opcode=MAP(1), reserved, reserved
        ) + u32(lifetimeSeconds.toLong()) + v4Mapped(client)
        // 6 is the IP protocol number for TCP, and the data totals 12 + 4 + 2 + 2 + 16 = 36 bytes;
        // u16 keeps only the low 16 bits of each port.
        val data = nonce + byteArrayOf(6, 0, 0, 0) + u16(internalPort) + u16(externalPort) +
            ByteArray(16).also { it[10] = -1; it[11] = -1 } // suggested external address = ::ffff:0.0.0.0
        // The request is always 60 bytes, the same minimum size that mapped accepts.
        return header + data
    }

    data class Mapped(
        val result: Int,
        val lifetime: Long,
        val nonce: ByteArray,
        val internalPort: Int,
        val externalPort: Int,
        val externalIp: String,
    ) {
        /**
         * The nonce is compared by content with contentEquals, because the generated data-class
         * equality would compare array references.
         */
        override fun equals(other: Any?): Boolean =
            other is Mapped && other.result == result && other.externalPort == externalPort &&
                other.externalIp == externalIp && other.nonce.contentEquals(nonce) &&
                other.internalPort == internalPort && other.lifetime == lifetime

        /**
         * The hash uses only externalPort and externalIp, which equals also checks, so equal
         * objects always hash equally.
         */
        override fun hashCode(): Int = externalPort * 31 + externalIp.hashCode()
    }

    /** Decode a PCP MAP response (at least 60 bytes), or null if it isn't one. */
    fun mapped(b: ByteArray): Mapped? {
        // 0x81 is the MAP opcode with the response bit set; masking with 0xFF is needed because
        // Kotlin bytes are signed and 0x81 reads as -127.
        if (b.size < 60 || b[0].toInt() != 2 || (b[1].toInt() and 0xFF) != 0x81) return null
        // In the layout, the nonce is at 24..35, the internal port at 40, the external port at 42
        // and the external address at 44..59.
        val extAddr = b.copyOfRange(44, 60)
        val isV4Mapped = extAddr.copyOfRange(0, 10).all { it == 0.toByte() } && extAddr[10] == (-1).toByte() && extAddr[11] == (-1).toByte()
        val ip = if (isV4Mapped) (12..15).joinToString(".") { (extAddr[it].toInt() and 0xFF).toString() }
        else (0..7).joinToString(":") { u16(extAddr, it * 2).toString(16) }
        return Mapped(
            result = b[3].toInt() and 0xFF,
            lifetime = u32(b, 4),
            nonce = b.copyOfRange(24, 36),
            internalPort = u16(b, 40),
            externalPort = u16(b, 42),
            externalIp = ip,
        )
    }

    private fun v4Mapped(ip: String): ByteArray {
        // toByte keeps the low 8 bits, so "255" encodes as FF; a non-numeric part throws
        // NumberFormatException.
        val parts = ip.split('.').map { it.toInt().toByte() }
        require(parts.size == 4)
        return ByteArray(10) + byteArrayOf(0xFF.toByte(), 0xFF.toByte()) + parts.toByteArray()
    }
}
