/*
 * Turns raw subtitle bytes into a time-sorted list of SubtitleCue and renders such a list as
 * WebVTT text. decode picks a character set from a byte-order mark, a zero-byte count or a strict
 * UTF-8 attempt, and parse then reads either SSA/ASS event lines or arrow-based SRT/WebVTT timing
 * blocks. Both parsers send each cue's text through cleanText, which uses escapeInto to rebuild
 * the markup. The object keeps no mutable state, so every call stands alone.
 */
package app.belnotia.core.subtitles

/**
 * Reads SRT, WebVTT or SSA/ASS subtitle files into cues and writes them
 * back out as WebVTT. Best-effort by design: one malformed cue never fails
 * the file, and markup survives only as <b>, <i> and <u> with the rest
 * escaped.
 */
internal object SubtitleFile {

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; read and decode do not check it themselves.
     */
    const val MAX_BYTES = 5 * 1024 * 1024

    /**
     * Both parsers stop adding cues once this many have been kept.
     */
    private const val MAX_CUES = 20_000
    private const val MAX_CUE_CHARS = 2_000

    private val assTag = Regex("""\{\\[^}]*\}""")
    /**
     * Group 1 captures an optional closing slash and group 2 the tag name; the second alternative
     * matches karaoke timestamps such as <00:01.500>, whose groups are both empty.
     */
    private val tag = Regex("""<\s*(/?)\s*([a-zA-Z]+)[^>]*>|<\d[\d:.]*>""")

    fun read(bytes: ByteArray): List<SubtitleCue> = parse(decode(bytes))

    fun decode(bytes: ByteArray): String {
        if (bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()
        ) return bytes.decodeToString(3, bytes.size)
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
            return utf16(bytes, littleEndian = true)
        }
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
            return utf16(bytes, littleEndian = false)
        }
        // UTF-16 without a BOM: mostly-ASCII text leaves zero bytes in
        // every other position.
        val probe = bytes.size.coerceAtMost(512) and 1.inv()
        var evenZero = 0
        var oddZero = 0
        for (i in 0 until probe step 2) {
            if (bytes[i].toInt() == 0) evenZero++
            if (bytes[i + 1].toInt() == 0) oddZero++
        }
        // With probe 512, this needs at least 103 zero odd bytes and at most 25 zero even bytes;
        // files shorter than 16 bytes never take this path.
        if (probe >= 16 && oddZero * 5 >= probe && evenZero * 20 <= probe) {
            // from = 0 because there is no mark to skip.
            return utf16(bytes, littleEndian = true, from = 0)
        }
        if (probe >= 16 && evenZero * 5 >= probe && oddZero * 20 <= probe) {
            return utf16(bytes, littleEndian = false, from = 0)
        }
        return try {
            bytes.decodeToString(throwOnInvalidSequence = true)
        } catch (_: Exception) {
            // Not valid UTF-8: fall back to Windows-1252.
            windows1252(bytes)
        }
    }

    fun parse(text: String): List<SubtitleCue> {
        // CRLF is replaced before a lone CR, so a Windows line break becomes one newline rather
        // than two.
        val lines = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
            .split('\n')
        // SSA/ASS files carry an [Events] section.
        if (lines.any { it.trimStart().startsWith("[Events]", ignoreCase = true) }) {
            return ssa(lines)
        }
        val out = ArrayList<SubtitleCue>()
        var i = 0
        while (i < lines.size && out.size < MAX_CUES) {
            val timing = timing(lines[i])
            // Anything that is not a timing line is skipped, including a WEBVTT header, NOTE
            // blocks and cue numbers.
            if (timing == null) { i++; continue }
            val body = StringBuilder()
            var j = i + 1
            while (j < lines.size && lines[j].isNotBlank()) {
                if (timing(lines[j]) != null) break
                // The next cue's number line, not more body — but only when
                // what follows is its timing: real text can be "42".
                if (isIndex(lines[j]) &&
                    j + 1 < lines.size && timing(lines[j + 1]) != null) break
                if (!body.isEmpty()) body.append('\n')
                body.append(lines[j].trim())
                j++
            }
            // A cue with empty cleaned text or with end <= start is dropped, but i still moves to
            // j, the line that ended its body.
            val cleanText = cleanText(body.toString())
            if (cleanText.isNotEmpty() && timing.second > timing.first) {
                out += SubtitleCue(timing.first, timing.second, cleanText)
            }
            i = j
        }
        // Keep cues in time order.
        if (out.size > 1) out.sortBy { it.startMs }
        return out
    }

    // Dialogue lines are split by the Format line; {\i1} / {\i0} overrides
    // become italics, \N and \n are newlines, \h is a space.
    private fun ssa(lines: List<String>): List<SubtitleCue> {
        // This default order applies to Dialogue lines that appear before any Format line.
        var fields = listOf("layer", "start", "end", "style", "name", "marginl",
            "marginr", "marginv", "effect", "text")
        var inEvents = false
        val out = ArrayList<SubtitleCue>()
        for (raw in lines) {
            val line = raw.trim()
            // Any section header resets inEvents, so only lines under [Events] are read.
            if (line.startsWith("[")) { inEvents = line.equals("[Events]", true); continue }
            if (!inEvents) continue
            val colon = line.indexOf(':')
            if (colon < 0) continue
            val rest = line.substring(colon + 1).trimStart()
            when (line.substring(0, colon).trim().lowercase()) {
                "format" -> fields = rest.split(',')
                    .map { it.trim().lowercase() }
                "dialogue" -> {
                    // This continue moves on to the next line of the outer for loop.
                    if (out.size >= MAX_CUES) continue
                    // The last field (text) keeps its commas.
                    val parts = rest.split(',', limit = fields.size)
                    val start = ssaField(fields, parts, "start")?.trim()
                        ?.let(::time) ?: continue
                    val end = ssaField(fields, parts, "end")?.trim()
                        ?.let(::time) ?: continue
                    val body = ssaField(fields, parts, "text") ?: continue
                    // An override block that contains \i1 anywhere, such as {\an8\i1}, becomes
                    // <i>; cleanText later strips the remaining override blocks.
                    val html = body
                        .replace(Regex("""\{[^}]*\\i1[^}]*\}"""), "<i>")
                        .replace(Regex("""\{[^}]*\\i0[^}]*\}"""), "</i>")
                    val clean = cleanText(html.replace("\\N", "\n")
                        .replace("\\n", "\n").replace("\\h", " "))
                    if (clean.isNotEmpty() && end > start) {
                        out += SubtitleCue(start, end, clean)
                    }
                }
            }
        }
        if (out.size > 1) out.sortBy { it.startMs }
        return out
    }

    /**
     * Cue numbers are not written, and the text is copied exactly as cleanText left it.
     */
    fun toVtt(cues: List<SubtitleCue>): String = buildString {
        append("WEBVTT\n\n")
        for (cue in cues) {
            append(clock(cue.startMs)).append(" --> ").append(clock(cue.endMs)).append('\n')
            append(cue.text).append("\n\n")
        }
    }

    private fun timing(line: String): Pair<Long, Long>? {
        val arrow = line.indexOf("-->")
        if (arrow < 0) return null
        val from = time(line.substring(0, arrow).trim()) ?: return null
        // Only the part before the first space or tab after the arrow is parsed, so WebVTT cue
        // settings such as "align:start" do not invalidate the line.
        val to = time(line.substring(arrow + 3).trim().substringBefore(' ').substringBefore('\t'))
            ?: return null
        return from to to
    }

    // HH:MM:SS,mmm / MM:SS.mmm, validated piecewise.
    private fun time(value: String): Long? {
        // Example: "01:02:03,5" gives hours 1, minutes 2 and seconds "03.5"; the fraction "5" pads
        // to 500, so the result is ((1*60+2)*60+3)*1000+500 = 3,723,500.
        val parts = value.replace(',', '.').split(':')
        if (parts.size !in 2..3) return null
        val hours = if (parts.size == 3) number(parts[0].trim(), 3) ?: return null else 0L
        val minutes = number(parts[parts.size - 2].trim(), 2) ?: return null
        val seconds = parts.last().trim()
        val whole = number(seconds.substringBefore('.'), 2) ?: return null
        val fraction = seconds.substringAfter('.', "")
        if (!fraction.all { it in '0'..'9' }) return null
        // Fraction digits past the third are dropped, and an empty fraction counts as 0 ms.
        val millis = fraction.take(3).padEnd(3, '0').toLong()
        // Minutes and seconds must be at most 59; hours are limited only by their 3 digits.
        if (minutes > 59 || whole > 59) return null
        return ((hours * 60 + minutes) * 60 + whole) * 1000 + millis
    }

    private fun number(value: String, maxDigits: Int): Long? =
        value.takeIf { it.isNotEmpty() && it.length <= maxDigits && it.all { c -> c in '0'..'9' } }
            ?.toLong()

    private fun isIndex(line: String): Boolean = line.isNotBlank() && line.trim().all(Char::isDigit)

    // Subtitle text is untrusted input: escape everything and keep only
    // the <b>, <i> and <u> tags.
    private fun cleanText(raw: String): String {
        // The raw body is cut to its first 2,000 characters, so escaping may still make the result
        // longer.
        val stripped = raw.take(MAX_CUE_CHARS)
            // SSA override blocks such as {\an8} carry no display content.
            .replace(assTag, "")
        val out = StringBuilder()
        var last = 0
        for (m in tag.findAll(stripped)) {
            escapeInto(stripped.substring(last, m.range.first), out)
            val name = m.groupValues[2].lowercase()
            when (name) {
                "b", "i", "u" ->
                    out.append('<').append(m.groupValues[1]).append(name).append('>')
                else -> Unit // other tags and karaoke timestamps: keep the text, drop the tag
            }
            last = m.range.last + 1
        }
        escapeInto(stripped.substring(last), out)
        // Each line is trimmed and empty lines are removed, so text reduced to nothing by tag
        // stripping yields "".
        return out.toString().lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
    }

    private fun escapeInto(raw: String, out: StringBuilder) {
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            // Known entities pass through escaped exactly once; &nbsp;
            // becomes a space and the direction marks are dropped.
            val entity = if (c == '&') {
                // The match ignores case, so &AMP; is rewritten as &amp; and an entity is never
                // escaped a second time.
                entities.firstOrNull { raw.startsWith(it.first, i, ignoreCase = true) }
            } else {
                null
            }
            when {
                entity != null -> {
                    out.append(entity.second)
                    // This steps to the entity's last character; the i++ below then moves past it.
                    i += entity.first.length - 1
                }
                c == '&' -> out.append("&amp;")
                c == '<' -> out.append("&lt;")
                c == '>' -> out.append("&gt;")
                else -> out.append(c)
            }
            i++
        }
    }

    private val entities = listOf(
        "&amp;" to "&amp;", "&lt;" to "&lt;", "&gt;" to "&gt;",
        "&nbsp;" to " ", "&lrm;" to "", "&rlm;" to "",
    )

    private fun clock(ms: Long): String {
        val h = ms / 3_600_000
        val m = (ms / 60_000) % 60
        val s = (ms / 1000) % 60
        // Example: 3,723,500 ms gives "01:02:03.500"; hours above 99 simply print more digits.
        return "${pad(h, 2)}:${pad(m, 2)}:${pad(s, 2)}.${pad(ms % 1000, 3)}"
    }

    private fun pad(value: Long, width: Int) = value.toString().padStart(width, '0')

    private fun ssaField(fields: List<String>, parts: List<String>, name: String): String? {
        val at = fields.indexOf(name)
        // Returns null when the Format line lacks the field or the Dialogue line has too few
        // parts, and the caller then skips the line.
        return if (at >= 0) parts.getOrNull(at) else null
    }

    private fun utf16(bytes: ByteArray, littleEndian: Boolean, from: Int = 2): String {
        val units = (bytes.size - from) / 2
        return buildString(units) {
            var i = from
            // A trailing odd byte is ignored, and surrogate pairs come out as two consecutive
            // units.
            while (i + 1 < bytes.size) {
                val a = bytes[i].toInt() and 0xFF
                val b = bytes[i + 1].toInt() and 0xFF
                append((if (littleEndian) a or (b shl 8) else (a shl 8) or b).toChar())
                i += 2
            }
        }
    }

    private fun windows1252(bytes: ByteArray): String {
        val table = "€\uFFFD‚ƒ„…†‡ˆ‰Š‹Œ\uFFFDŽ\uFFFD\uFFFD‘’“”•–—˜™š›œ\uFFFDžŸ"
        return buildString(bytes.size) {
            for (b in bytes) {
                val c = b.toInt() and 0xFF
                // Bytes outside 0x80..0x9F become the char with the same numeric value; only that
                // range is looked up in the table.
                if (c in 0x80..0x9F) append(table[c - 0x80]) else append(c.toChar())
            }
        }
    }
}
