/*
 * JSON for the agent: maps keep their key order, numbers come back as Long or Double, and a
 * request body that is blank or broken reads as an empty object.
 */
package app.belnotia.home

object Json {
    /** Map (key order kept), List, String, Number, Boolean or null → JSON text. */
    fun write(value: Any?): String = StringBuilder().also { put(it, value) }.toString()

    /**
     * JSON text → Map<String, Any?> (LinkedHashMap), List, String, Long or Double, Boolean or
     * null. Throws IllegalArgumentException on malformed text.
     */
    fun parse(text: String): Any? {
        val r = Reader(text)
        val v = r.value()
        r.space()
        require(r.i == text.length) { "trailing characters at ${r.i}" }
        return v
    }

    /** Un objeto JSON; un cuerpo vacío, roto o que no es objeto da un mapa vacío. */
    @Suppress("UNCHECKED_CAST")
    fun obj(text: String): Map<String, Any?> =
        runCatching { parse(text) as? Map<String, Any?> }.getOrNull() ?: emptyMap()

    private fun put(b: StringBuilder, v: Any?) {
        when (v) {
            null -> b.append("null")
            is String -> quote(b, v)
            is Boolean -> b.append(v)
            // NaN and infinities have no JSON form.
            is Double -> if (v.isFinite()) b.append(v) else b.append("null")
            is Float -> if (v.isFinite()) b.append(v) else b.append("null")
            is Number -> b.append(v)
            is Map<*, *> -> {
                b.append('{')
                var first = true
                for ((k, x) in v) {
                    if (!first) b.append(',')
                    first = false
                    quote(b, k.toString())
                    b.append(':')
                    put(b, x)
                }
                b.append('}')
            }
            is Iterable<*> -> list(b, v)
            is Array<*> -> list(b, v.asIterable())
            else -> quote(b, v.toString())
        }
    }

    private fun list(b: StringBuilder, v: Iterable<*>) {
        b.append('[')
        var first = true
        for (x in v) {
            if (!first) b.append(',')
            first = false
            put(b, x)
        }
        b.append(']')
    }

    private fun quote(b: StringBuilder, s: String) {
        b.append('"')
        for (c in s) when {
            c == '"' -> b.append("\\\"")
            c == '\\' -> b.append("\\\\")
            c == '\n' -> b.append("\\n")
            c == '\r' -> b.append("\\r")
            c == '\t' -> b.append("\\t")
            // Other controls, and the line separators that break a <script>, as \u escapes.
            c < ' ' || c == '\u2028' || c == '\u2029' -> b.append("\\u").append(String.format("%04x", c.code))
            else -> b.append(c)
        }
        b.append('"')
    }

    private class Reader(val s: String) {
        var i = 0

        fun space() { while (i < s.length && s[i] in " \t\r\n") i++ }

        fun value(): Any? {
            space()
            require(i < s.length) { "unexpected end" }
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c in '0'..'9') num() else throw IllegalArgumentException("unexpected '$c' at $i")
            }
        }

        private fun word(w: String, v: Any?): Any? {
            require(s.startsWith(w, i)) { "bad literal at $i" }
            i += w.length
            return v
        }

        private fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            space()
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                space()
                require(i < s.length && s[i] == '"') { "key expected at $i" }
                val k = str()
                space()
                require(i < s.length && s[i] == ':') { "':' expected at $i" }
                i++
                m[k] = value()
                space()
                require(i < s.length) { "unexpected end" }
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return m
                    else -> throw IllegalArgumentException("',' or '}' expected at ${i - 1}")
                }
            }
        }

        private fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            space()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                l.add(value())
                space()
                require(i < s.length) { "unexpected end" }
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return l
                    else -> throw IllegalArgumentException("',' or ']' expected at ${i - 1}")
                }
            }
        }

        private fun str(): String {
            val b = StringBuilder()
            i++
            while (true) {
                require(i < s.length) { "unterminated string" }
                val c = s[i++]
                when {
                    c == '"' -> return b.toString()
                    c == '\\' -> {
                        require(i < s.length) { "unterminated string" }
                        when (val e = s[i++]) {
                            '"', '\\', '/' -> b.append(e)
                            'b' -> b.append('\b')
                            'f' -> b.append('\u000c')
                            'n' -> b.append('\n')
                            'r' -> b.append('\r')
                            't' -> b.append('\t')
                            'u' -> {
                                require(i + 4 <= s.length) { "bad escape" }
                                b.append(s.substring(i, i + 4).toInt(16).toChar())
                                i += 4
                            }
                            else -> throw IllegalArgumentException("bad escape at $i")
                        }
                    }
                    c < ' ' -> throw IllegalArgumentException("control character in string at $i")
                    else -> b.append(c)
                }
            }
        }

        private fun num(): Number {
            val start = i
            if (s[i] == '-') i++
            while (i < s.length && (s[i].isDigit() || s[i] in ".eE+-")) i++
            val t = s.substring(start, i)
            require(t != "-" && t.isNotEmpty()) { "bad number at $start" }
            // Whole numbers are Long, unless too big for one; everything else is Double.
            if (t.none { it in ".eE" }) t.toLongOrNull()?.let { return it }
            return t.toDoubleOrNull() ?: throw IllegalArgumentException("bad number at $start")
        }
    }
}
