/*
 * Parses a MAC written in common notations, rejecting addresses that cannot name a single device,
 * and builds the 102-byte magic packet from it.
 */
package app.belnotia.core.home

/** Wake-on-LAN MAC parsing and magic packet building. */
object WakeOnLan {
    /** The WOL UDP port. */
    const val PORT = 9

    /**
     * The 6-byte MAC, or null when [text] is not exactly twelve hex digits (with
     * `:`, `-` or `.` separators, or none), or is all-zero, broadcast or multicast.
     */
    fun mac(text: String): ByteArray? {
        // Separators are removed wherever they appear, so "0011.2233.4455" and "00-11-22-33-44-55"
        // parse alike.
        val hex = text.trim().replace(":", "").replace("-", "").replace(".", "")
        if (hex.length != 12 || hex.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return null
        val b = ByteArray(6) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        if (b.all { it == 0.toByte() } || b.all { it == 0xFF.toByte() }) return null
        // The low bit of the first octet marks a group (multicast) address, which cannot name one
        // device.
        return if (b[0].toInt() and 1 == 1) null else b
    }

    /** The uppercase colon-separated form of the MAC [b]. */
    fun macText(b: ByteArray): String =
        b.joinToString(":") { (it.toInt() and 0xff).toString(16).padStart(2, '0').uppercase() }

    /**
     * The magic packet: 6×0xFF then the MAC 16 times, 102 bytes. Null when
     * [mac] does not parse.
     */
    fun packet(mac: String): ByteArray? {
        val m = mac(mac) ?: return null
        val out = ByteArray(102)
        for (i in 0 until 6) out[i] = 0xFF.toByte()
        // Copy r lands at offset 6 + 6r; the last copy (r = 15) fills bytes 96 to 101, ending
        // exactly at 102.
        for (r in 0 until 16) m.copyInto(out, 6 + r * 6)
        return out
    }
}
