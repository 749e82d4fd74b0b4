/*
 * The stand-in account server's own small JSON: objects become LinkedHashMap, arrays List, numbers
 * Long or Double, plus strings, booleans and null. Kept here so the stand-in needs nothing from the
 * program it stands in for.
 */
package app.belnotia.stubs.account

internal object StubJson {
    fun write(v: Any?): String = StringBuilder().also { put(it, v) }.toString()

    private fun put(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> {
                sb.append('"')
                for (c in v) when {
                    c == '"' -> sb.append("\\\"")
                    c == '\\' -> sb.append("\\\\")
                    c == '\n' -> sb.append("\\n")
                    c == '\r' -> sb.append("\\r")
                    c == '\t' -> sb.append("\\t")
                    c < ' ' -> sb.append("\\u%04x".format(c.code))
                    else -> sb.append(c)
                }
                sb.append('"')
            }
            is Boolean, is Int, is Long -> sb.append(v.toString())
            is Number -> sb.append(v.toDouble().toString())
            is Map<*, *> -> {
                sb.append('{')
                v.entries.forEachIndexed { i, (k, x) -> if (i > 0) sb.append(','); put(sb, k.toString()); sb.append(':'); put(sb, x) }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { i, x -> if (i > 0) sb.append(','); put(sb, x) }
                sb.append(']')
            }
            else -> put(sb, v.toString())
        }
    }

    /** Throws on malformed text. */
    fun parse(text: String): Any? = Reader(text).run { val v = value(); blank(); require(i == s.length) { "trailing text" }; v }

    private class Reader(val s: String) {
        var i = 0

        fun blank() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun value(): Any? {
            blank()
            require(i < s.length) { "end of text" }
            return when (val c = s[i]) {
                '{' -> {
                    i++
                    val m = LinkedHashMap<String, Any?>()
                    blank()
                    if (s.getOrNull(i) == '}') { i++; return m }
                    while (true) {
                        blank()
                        val k = string()
                        blank(); expect(':')
                        m[k] = value()
                        blank()
                        if (s.getOrNull(i) == ',') { i++; continue }
                        expect('}'); return m
                    }
                    @Suppress("UNREACHABLE_CODE") m
                }
                '[' -> {
                    i++
                    val l = ArrayList<Any?>()
                    blank()
                    if (s.getOrNull(i) == ']') { i++; return l }
                    while (true) {
                        l.add(value())
                        blank()
                        if (s.getOrNull(i) == ',') { i++; continue }
                        expect(']'); return l
                    }
                    @Suppress("UNREACHABLE_CODE") l
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> {
                    require(c == '-' || c.isDigit()) { "unexpected '$c'" }
                    val start = i
                    while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
                    val t = s.substring(start, i)
                    t.toLongOrNull() ?: t.toDouble()
                }
            }
        }

        fun expect(c: Char) { require(s.getOrNull(i) == c) { "expected '$c'" }; i++ }

        fun word(w: String, v: Any?): Any? { require(s.startsWith(w, i)) { "bad word" }; i += w.length; return v }

        fun string(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                require(i < s.length) { "open string" }
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        when (val e = s[i++]) {
                            'n' -> sb.append('\n'); 'r' -> sb.append('\r'); 't' -> sb.append('\t')
                            'b' -> sb.append('\b'); 'f' -> sb.append('\u000c')
                            'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                            else -> sb.append(e)
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }
    }
}
