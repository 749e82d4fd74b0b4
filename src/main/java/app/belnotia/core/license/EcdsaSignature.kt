/*
 * Builds a DER SEQUENCE of two INTEGERs from the 32-byte r and s halves.
 */
package app.belnotia.core.license

/**
 * Converts a raw r‖s P-256 ECDSA signature into its ASN.1 DER form.
 */
object EcdsaSignature {
    fun rawToDer(raw: ByteArray): ByteArray {
        require(raw.size == 64) { "P-256 raw signature is 64 bytes" }
        val r = derInteger(raw.copyOfRange(0, 32))
        val s = derInteger(raw.copyOfRange(32, 64))
        val body = r + s
        // A one-byte length suffices because each INTEGER is at most 35 bytes, so the body is at
        // most 70.
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    /** minimal: no leading zero unless the high bit needs one; sign bit forces a 0x00 prefix */
    private fun derInteger(part: ByteArray): ByteArray {
        var i = 0
        // Strips leading zeros but keeps at least one byte.
        while (i < part.size - 1 && part[i] == 0.toByte()) i++
        var out = part.copyOfRange(i, part.size)
        // For example, a half whose first kept byte is 0x80 gets a 0x00 prefix, giving 33 content
        // bytes.
        if (out[0] < 0) out = byteArrayOf(0) + out
        return byteArrayOf(0x02, out.size.toByte()) + out
    }
}
