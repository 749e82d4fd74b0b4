/*
 * Turns XML or HTML-like text into a tree of nodes in a single left-to-right scan. The scan keeps
 * a stack of open elements under a synthetic document node. Each step copies the text before the
 * next less-than sign into the innermost open element, then handles one piece of markup. That
 * piece is a comment, a CDATA block, a declaration, a close tag or an open tag. Open tags are
 * split into a name and attributes. Entity decoding is shared by text and attribute values, and
 * escape goes the other way for output.
 */
package app.belnotia.core.home

/**
 * A minimal, lenient XML scanner: no DTDs, no namespace resolution, no external entities,
 * no validation, tolerant of broken markup. Only the predefined entities and numeric
 * character references are decoded.
 */
object Xml {

    /**
     * Parses [xml] into a tree and returns its first top-level element, or null when there
     * is none.
     */
    fun parse(xml: String): XmlNode? {
        val root = XmlNode("#document", emptyMap())
        val stack = ArrayList<XmlNode>()
        stack.add(root)
        var i = 0
        val n = xml.length
        while (i < n) {
            val lt = xml.indexOf('<', i)
            val textEnd = if (lt < 0) n else lt
            if (textEnd > i) {
                val top = stack.last()
                // Text outside any element, such as whitespace around the top-level element, is
                // dropped because the synthetic document node collects no text.
                if (top !== root) decodeInto(xml, i, textEnd, top.textBuilder)
            }
            if (lt < 0) break
            when {
                xml.startsWith("<!--", lt) -> {
                    val e = xml.indexOf("-->", lt + 4); i = if (e < 0) n else e + 3
                }
                xml.startsWith("<![CDATA[", lt) -> {
                    val e = xml.indexOf("]]>", lt + 9)
                    val end = if (e < 0) n else e
                    // CDATA content is appended raw, so entities inside it stay undecoded, and an
                    // unterminated block runs to the end of the input.
                    if (stack.size > 1) stack.last().textBuilder.append(xml, lt + 9, end)
                    i = if (e < 0) n else e + 3
                }
                xml.startsWith("<?", lt) || xml.startsWith("<!", lt) -> {
                    val e = xml.indexOf('>', lt); i = if (e < 0) n else e + 1
                }
                xml.startsWith("</", lt) -> {
                    val e = xml.indexOf('>', lt)
                    val name = xml.substring(lt + 2, if (e < 0) n else e).trim()
                    // Pop to the matching open element; an extra close tag is ignored.
                    val at = stack.indexOfLast { it.name == name }
                    // Index 0 is the synthetic document node, so a close tag can never pop it,
                    // even if its name matches.
                    if (at > 0) while (stack.size > at) stack.removeAt(stack.size - 1)
                    i = if (e < 0) n else e + 1
                }
                else -> {
                    // Finding the end with tagEnd keeps a greater-than sign inside a quoted
                    // attribute value from ending the tag early.
                    val e = tagEnd(xml, lt + 1)
                    val raw = xml.substring(lt + 1, if (e < 0) n else e)
                    // A trailing slash marks an element with no content, so it is added to its
                    // parent but never pushed onto the stack.
                    val selfClosing = raw.endsWith("/")
                    val body = if (selfClosing) raw.dropLast(1) else raw
                    val nameEnd = body.indexOfFirst { it.isWhitespace() }.let { if (it < 0) body.length else it }
                    val node = XmlNode(body.substring(0, nameEnd), attributes(body, nameEnd))
                    stack.last().children.add(node)
                    if (!selfClosing) stack.add(node)
                    i = if (e < 0) n else e + 1
                }
            }
        }
        return root.children.firstOrNull()
    }

    /** The `>` that actually closes the tag, skipping any inside a quoted attribute value. */
    private fun tagEnd(s: String, from: Int): Int {
        var quote = 0.toChar()
        for (k in from until s.length) {
            val c = s[k]
            when {
                // While inside a quote, only the matching quote character ends it, so
                // `title="it's"` keeps its apostrophe as part of the value.
                quote != 0.toChar() -> if (c == quote) quote = 0.toChar()
                c == '"' || c == '\'' -> quote = c
                c == '>' -> return k
            }
        }
        return -1
    }

    private fun attributes(body: String, from: Int): Map<String, String> {
        if (from >= body.length) return emptyMap()
        val out = LinkedHashMap<String, String>()
        var i = from
        val n = body.length
        while (i < n) {
            while (i < n && body[i].isWhitespace()) i++
            val nameStart = i
            while (i < n && body[i] != '=' && !body[i].isWhitespace()) i++
            val name = body.substring(nameStart, i)
            while (i < n && body[i].isWhitespace()) i++
            if (i >= n || body[i] != '=') {
                if (name.isNotEmpty()) out[name] = "" // valueless attribute
                continue
            }
            i++
            while (i < n && body[i].isWhitespace()) i++
            if (i >= n) break
            val q = body[i]
            val value = when (q) {
                '"', '\'' -> {
                    // A missing closing quote makes the value run to the end of the tag body.
                    val e = body.indexOf(q, i + 1).let { if (it < 0) n else it }
                    decode(body.substring(i + 1, e)).also { i = e + 1 }
                }
                else -> { // unquoted (HTML-style)
                    val s = i
                    // An unquoted value ends at the next whitespace, so it cannot itself contain
                    // spaces.
                    while (i < n && !body[i].isWhitespace()) i++
                    decode(body.substring(s, i))
                }
            }
            // A repeated attribute name keeps its last value, and the first-seen order stays in
            // place through the linked map.
            if (name.isNotEmpty()) out[name] = value
        }
        return out
    }

    /** Decodes the five predefined entities plus numeric character references. */
    fun decode(s: String): String {
        // Text with no ampersand is returned as the same string, with nothing copied.
        if ('&' !in s) return s
        val b = StringBuilder(s.length)
        decodeInto(s, 0, s.length, b)
        return b.toString()
    }

    private fun decodeInto(s: String, from: Int, to: Int, out: StringBuilder) {
        var i = from
        while (i < to) {
            val c = s[i]
            if (c != '&') { out.append(c); i++; continue }
            val semi = s.indexOf(';', i)
            // A reference is decoded only if its semicolon falls within the range and at most 10
            // characters after the ampersand. Anything longer, unterminated or unknown is copied
            // one character at a time as literal text.
            val decoded = if (semi > i && semi < to && semi - i <= 10) {
                val name = s.substring(i + 1, semi)
                when {
                    name == "amp" -> "&"; name == "lt" -> "<"; name == "gt" -> ">"
                    name == "quot" -> "\""; name == "apos" -> "'"
                    name.startsWith("#x") || name.startsWith("#X") ->
                        name.substring(2).toIntOrNull(16)?.codePoint()
                    name.startsWith("#") -> name.substring(1).toIntOrNull()?.codePoint()
                    else -> null
                }
            } else null
            if (decoded == null) { out.append(c); i++ } else { out.append(decoded); i = semi + 1 }
        }
    }

    /**
     * Code points above 0xFFFF need a UTF-16 surrogate pair, and values outside the Unicode range
     * give null, so the reference is kept as literal text.
     */
    private fun Int.codePoint(): String? =
        if (this in 0..0x10FFFF) if (this < 0x10000) toChar().toString()
        else { // surrogate pair
            // For example, `&#x1F600;` gives v = 0xF600, which yields a high unit of 0xD800 + 0x3D
            // = 0xD83D and a low unit of 0xDC00 + 0x200 = 0xDE00.
            val v = this - 0x10000
            charArrayOf((0xD800 + (v shr 10)).toChar(), (0xDC00 + (v and 0x3FF)).toChar()).concatToString()
        } else null

    /** Escapes the markup-significant characters, for building XML output. */
    fun escape(s: String): String {
        // A string with none of the five characters is returned as it is, with nothing copied.
        if (s.none { it == '&' || it == '<' || it == '>' || it == '"' || it == '\'' }) return s
        // The extra 16 characters of room absorb a few entity expansions before the builder has to
        // grow.
        val b = StringBuilder(s.length + 16)
        for (c in s) when (c) {
            '&' -> b.append("&amp;"); '<' -> b.append("&lt;"); '>' -> b.append("&gt;")
            '"' -> b.append("&quot;"); '\'' -> b.append("&apos;"); else -> b.append(c)
        }
        return b.toString()
    }
}
