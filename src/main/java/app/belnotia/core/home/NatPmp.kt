/*
 * Builds and parses NAT-PMP datagrams as plain byte arrays, meant for the router's PORT. The
 * parsers check length, version 0 and the expected reply opcode before reading fields at fixed
 * offsets, and return null otherwise.
 */
package app.belnotia.core.home

/**
 * NAT-PMP: ask the first-hop router to open an external port mapping and
 * report the public address.
 *
 * Pure byte codec; the socket handling lives elsewhere.
 */
object NatPmp {
    const val PORT = 5351

    /** External address probe: version 0 + opcode 0. */
    fun externalAddressRequest(): ByteArray = byteArrayOf(0, 0)

    /**
     * TCP mapping request (opcode 2): [internalPort] to [externalPort] for
     * [lifetimeSeconds].
     */
    fun mapTcpRequest(internalPort: Int, externalPort: Int, lifetimeSeconds: Int): ByteArray =
        byteArrayOf(0, 2, 0, 0) + u16(internalPort) + u16(externalPort) + u32(lifetimeSeconds.toLong())

    data class External(val result: Int, val ip: String)

    /** Parse a 12-byte external-address response (op 128), null if malformed. */
    fun external(b: ByteArray): External? {
        // A reply's opcode is the request opcode plus 128. The result code is read from offset 2
        // and the address from bytes 8 to 11, each masked to 0..255 before being joined in dotted
        // form.
        if (b.size < 12 || b[0].toInt() != 0 || (b[1].toInt() and 0xff) != 128) return null
        return External(u16(b, 2), (8..11).joinToString(".") { (b[it].toInt() and 0xff).toString() })
    }

    data class Mapped(val result: Int, val internalPort: Int, val externalPort: Int, val lifetime: Long)

    /** Parse a 16-byte TCP-map response (op 130), null if malformed. */
    fun mapped(b: ByteArray): Mapped? {
        /**
         * The internal port sits at offset 8, the external port at 10 and the granted lifetime at
         * 12, with the lifetime held as a Long.
         */
        if (b.size < 16 || b[0].toInt() != 0 || (b[1].toInt() and 0xff) != 130) return null
        return Mapped(u16(b, 2), u16(b, 8), u16(b, 10), u32(b, 12))
    }
}
