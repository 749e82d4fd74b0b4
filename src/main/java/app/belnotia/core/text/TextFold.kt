/*
 * Text is folded into a lowercase, mostly ASCII form. fold maps each code point through
 * asciiEquivalent, then lowercases and applies the accent table, which may expand one char into
 * two letters. matchKey runs fold first, then rebuilds the result as space-separated letter/digit
 * tokens, so callers comparing keys always get one canonical spacing. collapseWhitespace is
 * independent of both and only normalises spacing.
 */
package app.belnotia.core.text

/**
 * Folds free text into one canonical, ASCII-ish form for comparison: accents stripped,
 * mathematical and fullwidth alphanumerics mapped to plain ASCII, case lowered.
 */
object TextFold {

    /**
     * Folds to a full canonical comparison key: [fold], then only letters and digits are kept
     * as tokens, every other character acts as a token separator, and runs of separators
     * become a single space with no leading or trailing space. A `+` survives as the
     * separate token "plus" so "Base" and "Base+" keep distinct keys.
     */
    fun matchKey(input: CharSequence): String {
        // Folding first means separators are decided on folded chars, so a fullwidth letter
        // already counts as an ASCII letter.
        val folded = fold(input)
        val out = StringBuilder(folded.length)
        var pendingSpace = false
        // A space is written only when a separator came before and output exists, so leading
        // separators never produce a leading space and trailing ones are simply dropped.
        fun token(text: CharSequence) {
            if (pendingSpace && out.isNotEmpty()) out.append(' ')
            pendingSpace = false
            out.append(text)
        }

        var i = 0
        while (i < folded.length) {
            val c = folded[i]
            // A surrogate pair that fold left intact becomes part of a token; each half alone
            // fails isLetterOrDigit and would otherwise act as a separator.
            if (c.isHighSurrogate() && i + 1 < folded.length && folded[i + 1].isLowSurrogate()) {
                token(folded.subSequence(i, i + 2))
                i += 2
                continue
            }
            when {
                c.isLetterOrDigit() -> token(c.toString())
                // Setting pendingSpace on both sides forces "plus" to stand alone: "Base+" gives
                // "base plus", "c++" gives "c plus plus".
                c == '+' -> { pendingSpace = true; token("plus"); pendingSpace = true }
                else -> pendingSpace = true
            }
            i++
        }
        return out.toString()
    }

    /**
     * Runs of whitespace become single spaces and the ends are trimmed; nothing else changes.
     */
    fun collapseWhitespace(input: CharSequence): String {
        val out = StringBuilder(input.length)
        var pendingSpace = false
        for (c in input) {
            if (c.isWhitespace()) pendingSpace = true else {
                // Same deferred-space pattern as matchKey: "  a \t b " gives "a b".
                if (pendingSpace && out.isNotEmpty()) out.append(' ')
                pendingSpace = false
                out.append(c)
            }
        }
        return out.toString()
    }

    /** Lowercase, with diacritics and compatibility alphanumerics folded to ASCII. */
    fun fold(input: CharSequence): String {
        val out = StringBuilder(input.length)
        forEachCodePoint(input) { cp, start, end ->
            val ascii = asciiEquivalent(cp)
            when {
                ascii != null -> appendFolded(out, ascii)
                // Unmapped supplementary characters are copied as both chars, without lowercasing.
                end - start == 2 -> out.append(input, start, end) // a supplementary letter the table lacks
                else -> appendFolded(out, input[start])
            }
        }
        return out.toString()
    }

    private fun appendFolded(out: StringBuilder, c: Char) {
        // Lowercasing before the lookup lets the table hold only lowercase keys: 'É' becomes 'é',
        // then "e".
        val lower = c.lowercaseChar()
        val multi = table[lower]
        if (multi != null) out.append(multi) else out.append(lower)
    }

    /**
     * Steps over [s] code point by code point — ordinary characters one, surrogate
     * pairs two — reporting each code point with its (start, end) char range so the
     * caller can keep unmapped supplementary characters intact.
     */
    private inline fun forEachCodePoint(s: CharSequence, action: (codePoint: Int, start: Int, end: Int) -> Unit) {
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                // Standard UTF-16 decoding: 0xD835 0xDC1A gives 0x1D41A.
                val cp = 0x10000 + ((c.code - 0xD800) shl 10) + (s[i + 1].code - 0xDC00)
                action(cp, i, i + 2)
                i += 2
            } else {
                action(c.code, i, i + 1)
                i++
            }
        }
    }

    /**
     * The ASCII equivalent of a mathematical or fullwidth alphanumeric code point, or null.
     */
    internal fun asciiEquivalent(cp: Int): Char? = when (cp) {
        in 0xFF10..0xFF19 -> '0' + (cp - 0xFF10)
        in 0xFF21..0xFF3A -> 'A' + (cp - 0xFF21)
        in 0xFF41..0xFF5A -> 'a' + (cp - 0xFF41)
        in 0x1D400..0x1D6A3 -> {
            // Each style in this block is a 52-letter run, A–Z then a–z. For example, 0x1D41A has
            // offset 26, so it maps to 'a'.
            val i = (cp - 0x1D400) % 52
            if (i < 26) 'A' + i else 'a' + (i - 26)
        }
        in 0x1D7CE..0x1D7FF -> '0' + (cp - 0x1D7CE) % 10
        else -> null
    }

    /**
     * Keys are lowercase letters; values may be longer than one char, so fold output can exceed
     * the input length.
     */
    private val table: Map<Char, String> = buildMap {
        // Maps every char of [chars] to [replacement].
        fun map(chars: String, replacement: String) {
            chars.forEach { put(it, replacement) }
        }
        map("àáâãäåāăąǎ", "a")
        map("çćĉċč", "c")
        map("ďđ", "d")
        map("èéêëēĕėęě", "e")
        map("ĝğġģ", "g")
        map("ĥħ", "h")
        map("ìíîïĩīĭįı", "i")
        map("ĵ", "j")
        map("ķ", "k")
        map("ĺļľŀł", "l")
        map("ñńņňŉ", "n")
        map("òóôõöøōŏőǒ", "o")
        map("ŕŗř", "r")
        map("śŝşšș", "s")
        map("ţťŧț", "t")
        map("ùúûüũūŭůűųǔ", "u")
        map("ŵ", "w")
        map("ýÿŷ", "y")
        map("źżž", "z")
        // Two-letter expansions mean "straße" folds to "strasse".
        put('ß', "ss")
        put('æ', "ae")
        put('œ', "oe")
        put('þ', "th")
        put('ð', "d")
    }
}
