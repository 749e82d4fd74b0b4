/*
 * Produces a fixed-length hex fingerprint of a string with FNV-1a, emulating 64-bit arithmetic
 * through four 16-bit limbs held in Ints. Each character is XORed into the lowest limb, and the
 * state is then multiplied by the prime limb by limb with carries. The limbs are printed most
 * significant first.
 */
package app.belnotia.core.identity

/**
 * FNV-1a 64-bit hash as 16 lowercase hex chars.
 *
 * The 64-bit state is kept as four 16-bit limbs so the offset basis
 * (0xcbf29ce484222325) and prime (0x100000001b3) are handled with plain `Int`
 * arithmetic, wrapping mod 2^64.
 */
object Fnv1a64 {
    private const val HEX = "0123456789abcdef"

    fun hex(s: String): String {
        // Hashes the string's UTF-16 code units (same as the byte-wise
        // reference for ASCII input).
        //   basis 0xcbf2_9ce4_8422_2325  →  {0xcbf2,0x9ce4,0x8422,0x2325}
        var a0 = 0x2325  // bits 0..15
        var a1 = 0x8422  // bits 16..31
        var a2 = 0x9ce4  // bits 32..47
        var a3 = 0xcbf2  // bits 48..63  (MSW)
        for (ch in s) {
            a0 = a0 xor (ch.code and 0xFFFF)
            // x * prime = x * 0x01B3 + (x shl 40): each limb gets its 0x01B3
            // product plus the carry (ushr 16) from the limb below, and the
            // shl-40 term adds a0's bytes to limbs 2/3 and a1's low byte to limb 3.
            val r0 = a0 * 0x01B3
            val r1 = a1 * 0x01B3 + (r0 ushr 16)
            val r2 = a2 * 0x01B3 + (r1 ushr 16) + (a0 and 0xFF shl 8)
            val r3 = a3 * 0x01B3 + (r2 ushr 16) + (a0 ushr 8) + (a1 and 0xFF shl 8)
            // Masking each limb back to 16 bits drops the carry out of a3, which gives the wrap
            // mod 2^64. Every product stays well inside Int range because a limb is at most
            // 0xFFFF.
            a0 = r0 and 0xFFFF
            a1 = r1 and 0xFFFF
            a2 = r2 and 0xFFFF
            a3 = r3 and 0xFFFF
        }
        // Four 4-bit nibbles per 16-bit limb, MSW limb first → 16 lowercase hex.
        val out = CharArray(16)
        val limbs = intArrayOf(a3, a2, a1, a0)
        // For limb 0xcbf2, n = 0 shifts right by 12 and yields c, while n = 3 yields 2, so each
        // limb becomes four digits with leading zeros kept.
        for (l in 0..3) for (n in 0..3) out[l * 4 + n] = HEX[(limbs[l] ushr (12 - 4 * n)) and 0xF]
        return out.concatToString()
    }
}
