/*
 * Percent-encodes and decodes strings over their UTF-8 bytes, leaving only RFC 3986 unreserved
 * characters unescaped.
 */
@file:JvmName("HomeSourceKt")

package app.belnotia.core.home

private const val HEX = "0123456789ABCDEF"

fun pctEncode(s: String): String {
    val b = StringBuilder()
    for (byte in s.encodeToByteArray()) {
        val c = byte.toInt() and 0xFF
        val ch = c.toChar()
        val keep = ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' ||
            ch == '-' || ch == '_' || ch == '.' || ch == '~'
        // Every other byte becomes two uppercase hex digits, so a space (0x20) gives %20.
        if (keep) b.append(ch) else b.append('%').append(HEX[c shr 4]).append(HEX[c and 0xF])
    }
    return b.toString()
}

fun pctDecode(s: String): String {
    if ('%' !in s) return s
    val out = ArrayList<Byte>(s.length)
    var i = 0
    while (i < s.length) {
        val c = s[i]
        // A '%' not followed by valid hex is kept as a literal. Bytes are collected first so that
        // multibyte UTF-8 sequences decode together.
        if (c == '%' && i + 2 < s.length) {
            val v = s.substring(i + 1, i + 3).toIntOrNull(16)
            if (v != null) {
                out.add(v.toByte())
                i += 3
                continue
            }
        }
        for (b in c.toString().encodeToByteArray()) out.add(b)
        i++
    }
    return out.toByteArray().decodeToString()
}
