/*
 * A tiny strict JSON codec. parse gives Map (LinkedHashMap, key order kept), List, String, Long
 * for whole numbers, Double for the rest, Boolean and null; malformed text throws
 * IllegalArgumentException. write gives compact JSON with maps in iteration order, so the same
 * value always gives the same text (the PC hashes the library JSON for its generation) and
 * write(parse(x)) keeps `1` as `1`.
 */
package app.belnotia.core.sync

object MiniJson {
    /** Lee un documento JSON completo; lanza IllegalArgumentException si está mal formado. */
    fun parse(text: String): Any? {
        val r = Reader(text)
        r.space()
        val v = r.value()
        r.space()
        if (r.i != text.length) r.fail("texto sobrante")
        return v
    }

    /** JSON compacto, sin espacios; un null se escribe como `null`. */
    fun write(value: Any?): String = StringBuilder().also { emit(it, value) }.toString()

    private fun emit(out: StringBuilder, v: Any?) {
        when (v) {
            null -> out.append("null")
            is String -> quote(out, v)
            is Boolean -> out.append(v)
            is Double, is Float -> {
                val d = (v as Number).toDouble()
                // JSON has no NaN nor infinity.
                if (d.isNaN() || d.isInfinite()) out.append("null") else out.append(d.toString())
            }
            is Number -> out.append(v.toLong())
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((k, x) in v) {
                    if (!first) out.append(',')
                    first = false
                    quote(out, k.toString())
                    out.append(':')
                    emit(out, x)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                var first = true
                for (x in v) {
                    if (!first) out.append(',')
                    first = false
                    emit(out, x)
                }
                out.append(']')
            }
            is Array<*> -> emit(out, v.asList())
            else -> quote(out, v.toString())
        }
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> if (c < ' ') out.append("\\u").append(c.code.toString(16).padStart(4, '0')) else out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(val s: String) {
        var i = 0

        fun fail(why: String): Nothing = throw IllegalArgumentException("JSON: $why en $i")

        fun space() {
            while (i < s.length && (s[i] == ' ' || s[i] == '\n' || s[i] == '\r' || s[i] == '\t')) i++
        }

        fun value(): Any? {
            if (i >= s.length) fail("fin inesperado")
            return when (s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> num()
            }
        }

        private fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) fail("valor desconocido")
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
                if (i >= s.length || s[i] != '"') fail("se esperaba una clave")
                val k = str()
                space()
                if (i >= s.length || s[i] != ':') fail("se esperaba ':'")
                i++
                space()
                m[k] = value()
                space()
                if (i >= s.length) fail("objeto sin cerrar")
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return m
                    else -> fail("se esperaba ',' o '}'")
                }
            }
        }

        private fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            space()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                space()
                l.add(value())
                space()
                if (i >= s.length) fail("lista sin cerrar")
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return l
                    else -> fail("se esperaba ',' o ']'")
                }
            }
        }

        private fun str(): String {
            val b = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) fail("texto sin cerrar")
                val c = s[i++]
                when {
                    c == '"' -> return b.toString()
                    c == '\\' -> {
                        if (i >= s.length) fail("escape cortado")
                        when (val e = s[i++]) {
                            '"' -> b.append('"')
                            '\\' -> b.append('\\')
                            '/' -> b.append('/')
                            'b' -> b.append('\b')
                            'f' -> b.append('\u000C')
                            'n' -> b.append('\n')
                            'r' -> b.append('\r')
                            't' -> b.append('\t')
                            'u' -> {
                                if (i + 4 > s.length) fail("escape cortado")
                                val h = s.substring(i, i + 4)
                                if (!h.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) fail("escape \\u inválido")
                                b.append(h.toInt(16).toChar())
                                i += 4
                            }
                            else -> fail("escape '\\$e' inválido")
                        }
                    }
                    c < ' ' -> fail("carácter de control en texto")
                    else -> b.append(c)
                }
            }
        }

        private fun num(): Any {
            val start = i
            if (i < s.length && s[i] == '-') i++
            // One zero, or a digit 1-9 followed by digits: no leading zeros.
            if (i < s.length && s[i] == '0') i++
            else if (i < s.length && s[i] in '1'..'9') while (i < s.length && s[i].isAsciiDigit()) i++
            else fail("número inválido")
            var whole = true
            if (i < s.length && s[i] == '.') {
                whole = false
                i++
                if (i >= s.length || !s[i].isAsciiDigit()) fail("número inválido")
                while (i < s.length && s[i].isAsciiDigit()) i++
            }
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                whole = false
                i++
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
                if (i >= s.length || !s[i].isAsciiDigit()) fail("número inválido")
                while (i < s.length && s[i].isAsciiDigit()) i++
            }
            val t = s.substring(start, i)
            // A whole number too big for a Long falls back to Double.
            return (if (whole) t.toLongOrNull() else null) ?: t.toDouble()
        }

        private fun Char.isAsciiDigit() = this in '0'..'9'
    }
}
