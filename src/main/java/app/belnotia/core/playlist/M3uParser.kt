/*
 * Turns M3U playlist text into RawEntry callbacks while accepting input split into chunks of any
 * size. Characters enter through feed or feedText, which frame lines on CR, LF or CRLF, even when
 * a CRLF pair is split across chunks, and hand each trimmed non-empty line to processLine.
 * processLine records the header, collects directives as pending state, or sends a locator line to
 * emit. emit resolves the locator, checks it against the limits, builds one entry from the pending
 * directives and then clears them. All state belongs to one instance, so a parser serves one
 * input, and finish must be called exactly once after the last chunk.
 */
package app.belnotia.core.playlist

/**
 * Incremental, error-tolerant M3U / M3U8 / Extended M3U parser.
 *
 * Quick usage (whole text at once):
 * ```
 * val (entries, report) = M3uParser.parse(text, baseUrl = "http://playlist.example/get.php?...")
 * ```
 *
 * Streaming usage (any chunking) — callback-driven so large playlists
 * are never materialized as a list:
 * ```
 * val parser = M3uParser(baseUrl) { entry -> repository.persist(entry) }
 * channel.read { chunk -> parser.feed(chunk) }   // any chunk sizes, CR/LF/CRLF mixes, EOF anywhere
 * val report = parser.finish()                   // mandatory; flushes the last line, reports issues
 * ```
 *
 * Never throws on real-world input: every `#EXTINF` directive adopts the immediately following
 * entry locator; duplicate locators are kept; disallowed schemes, malformed lines, dangling
 * directives and limit breaches become [ParseIssue]s.
 */
class M3uParser(
    private val baseUrl: String? = null,
    private val limits: ParserLimits = ParserLimits(),
    private val onEntry: (RawEntry) -> Unit,
) {

    // --- Line framing ---------------------------------------------------------
    private val lineBuffer = StringBuilder()
    /**
     * Set once the current line exceeds maxLineLength; while it is set, the rest of that line is
     * discarded, and endLine reports one LINE_TOO_LONG.
     */
    private var lineTooLong = false
    /**
     * Survives between calls, so an LF that opens the next chunk is still treated as the second
     * half of a CRLF pair rather than as an empty line.
     */
    private var lastCharWasCr = false
    /**
     * Counts every ended line, blank and overlong ones included, and is incremented before the
     * line is processed, so issues carry the number of the line just completed.
     */
    private var lineNumber = 0
    /**
     * Stays true until endLine handles the first line; while it is true, the feedText fast path is
     * bypassed so the byte-order mark can be stripped.
     */
    private var atStartOfInput = true

    // --- Document state -------------------------------------------------------
    private var sawMeaningfulLine = false // any non-empty line seen (comments included)
    private var finished = false
    private var limitReached = false // maxEntries hit: stop emitting, keep counting lines

    /**
     * Holds the attributes of the first #EXTM3U line; it stays null if none appears.
     */
    private var header: PlaylistHeader? = null
    /**
     * Counts only entries actually delivered, so it is both the next RawEntry index and the value
     * checked against maxEntries.
     */
    private var entryCount = 0

    // --- Pending (not yet adopted) directives ---------------------------------
    private var pendingInfo: InfoLine? = null
    /**
     * Line number of pendingInfo, used when that directive is later reported as dangling.
     */
    private var pendingInfoLine = 0
    /**
     * These directives accumulate until the next locator or a replacing #EXTINF clears them, so
     * options written before an #EXTINF also attach to its entry.
     */
    private var pendingGroup: String? = null
    private var pendingVlc: MutableMap<String, String>? = null
    private var pendingKodi: MutableMap<String, String>? = null
    private var pendingExtras: MutableList<String>? = null

    // --- Report ---------------------------------------------------------------
    private val issues = ArrayList<ParseIssue>()
    /**
     * Counts every issue, while the issues list stops growing at maxStoredIssues.
     */
    private var totalIssues = 0

    /** Feeds the next chunk of input. Safe to call with arbitrarily sized chunks. */
    fun feed(chunk: CharSequence) {
        // Copies the whole chunk once; feedText avoids this copy for String input.
        val chars = chunk.toString().toCharArray()
        feed(chars, 0, chars.size)
    }

    /**
     * Array form of [feed]: appends `chars[offset until offset + length]` spans bounded by
     * '\n' or '\r' into the line buffer in bulk instead of one `append(char)` per character.
     */
    fun feed(chars: CharArray, offset: Int, length: Int) {
        if (finished) error("feed() after finish()")
        // Exclusive end of the span to scan.
        val end = offset + length
        var i = offset
        while (i < end) {
            val c = chars[i]
            when {
                c == '\n' -> {
                    if (lastCharWasCr) lastCharWasCr = false // swallow the LF of a CRLF pair
                    else endLine()
                    i++
                }
                // A CR ends the line at once, so a lone CR works as a separator too; the flag lets
                // an LF that follows be swallowed.
                c == '\r' -> { endLine(); lastCharWasCr = true; i++ }
                else -> {
                    lastCharWasCr = false
                    val spanStart = i
                    // Advances to the next separator or the end of the chunk; a line that spans
                    // chunks keeps accumulating in lineBuffer across calls.
                    while (i < end && chars[i] != '\n' && chars[i] != '\r') i++
                    // A line longer than maxLineLength is reported once, with its content
                    // dropped — no allocation may grow without bound.
                    if (!lineTooLong) {
                        // For example, with maxLineLength 10, a buffer holding 8 chars and a span
                        // of 5 gives 13 > 10, so the buffer is cleared and later spans of the same
                        // line are skipped.
                        if (lineBuffer.length + (i - spanStart) > limits.maxLineLength) {
                            lineTooLong = true
                            lineBuffer.setLength(0)
                        } else {
                            lineBuffer.append(chars, spanStart, i - spanStart)
                        }
                    }
                }
            }
        }
    }

    /**
     * Convenience form of [feed] for callers that already hold the input as a [String]
     * (e.g. an in-memory M3U text). It scans bulk spans between newlines and skips the
     * `CharArray` copy that [feed] makes.
     */
    fun feedText(chunk: String) {
        if (finished) error("feed() after finish()")
        val end = chunk.length
        var i = 0
        // Lazily-computed next occurrence of each separator, refreshed once `i` passes them.
        var cr = chunk.indexOf('\r')
        var lf = chunk.indexOf('\n')
        while (i < end) {
            val c = chunk[i]
            when {
                c == '\n' -> {
                    if (lastCharWasCr) lastCharWasCr = false // swallow the LF of a CRLF pair
                    else endLine()
                    i++
                }
                c == '\r' -> { endLine(); lastCharWasCr = true; i++ }
                else -> {
                    lastCharWasCr = false
                    if (cr >= 0 && cr < i) cr = chunk.indexOf('\r', i)
                    if (lf >= 0 && lf < i) lf = chunk.indexOf('\n', i)
                    // The nearer of the two separators, or -1 when neither remains in this chunk.
                    val nextNewline = when {
                        cr < 0 -> lf
                        lf < 0 -> cr
                        else -> minOf(cr, lf)
                    }
                    val stop = if (nextNewline < 0) end else nextNewline
                    // Fast path: a complete line with nothing buffered is taken straight from
                    // the chunk instead of going through the StringBuilder. It trims exactly
                    // like endLine; only the start of input needs endLine's BOM strip.
                    if (stop < end && lineBuffer.isEmpty() && !lineTooLong &&
                        !atStartOfInput && stop - i <= limits.maxLineLength
                    ) {
                        lineNumber++
                        val text = chunk.substring(i, stop).trim()
                        // As in endLine, blank lines and lines after the entry limit are counted
                        // but not processed.
                        if (text.isNotEmpty() && !limitReached) processLine(text)
                        // Marks the terminating separator so that, in "a\r\nb", the LF at index 2
                        // is swallowed on the next iteration or in the next chunk.
                        lastCharWasCr = chunk[stop] == '\r'
                        i = stop + 1
                    } else {
                        if (!lineTooLong) {
                            if (lineBuffer.length + (stop - i) > limits.maxLineLength) {
                                lineTooLong = true
                                lineBuffer.setLength(0)
                            } else {
                                lineBuffer.append(chunk, i, stop)
                            }
                        }
                        // Leaves the separator itself to the next iteration, which ends the line
                        // through endLine.
                        i = stop
                        // If no newline follows, the loop exits with i == end and the tail pends.
                    }
                }
            }
        }
    }

    /**
     * Marks end of input, flushes a final line with no trailing newline, and reports dangling
     * state. Mandatory: the last line and any pending directives would otherwise be lost.
     */
    fun finish(): ParseReport {
        if (finished) error("finish() called twice")
        // Input that ends with a newline leaves the buffer empty, so no extra line is counted
        // here.
        if (lineBuffer.isNotEmpty() || lineTooLong) endLine() // flush segment with no trailing \n
        finished = true
        // Once the entry limit stopped processing, a pending #EXTINF is not reported, since the
        // lines after it were never read.
        if (pendingInfo != null && !limitReached) {
            issue(IssueKind.INFO_WITHOUT_URL, pendingInfoLine)
        }
        // The report gets a copy of the issues list, so it does not change later.
        return ParseReport(header, entryCount, lineNumber, issues.toList(), totalIssues)
    }

    // --- Line handling --------------------------------------------------------

    private fun endLine() {
        lineNumber++
        if (lineTooLong) {
            lineTooLong = false
            // The overlong line is reported at its own number, and its content is never processed.
            issue(IssueKind.LINE_TOO_LONG, lineNumber)
            return
        }
        var raw: CharSequence = lineBuffer
        if (atStartOfInput) {
            atStartOfInput = false
            // Strips a leading U+FEFF byte-order mark from the first line only.
            if (raw.isNotEmpty() && raw[0] == '\uFEFF') raw = raw.subSequence(1, raw.length)
        }
        // toString copies the text before the buffer is reset, which the next line depends on.
        val line = raw.trim().toString()
        lineBuffer.setLength(0)
        if (line.isEmpty() || limitReached) return
        processLine(line)
    }

    private fun processLine(line: String) {
        // Computed before the header check, so only the first non-empty line can raise
        // MISSING_HEADER; a comment that comes before #EXTM3U therefore raises it, and the later
        // header is still parsed.
        val firstMeaningful = !sawMeaningfulLine
        sawMeaningfulLine = true

        // Header: the first #EXTM3U line wins, wherever it appears.
        if (line.startsWith(HEADER_TAG, ignoreCase = true)) {
            // With commaEndsValue false, an unquoted value such as x=a,b keeps "a,b".
            if (header == null) header = PlaylistHeader(parseAttributes(line.substring(HEADER_TAG.length), commaEndsValue = false).attributes)
            return
        }
        if (firstMeaningful) issue(IssueKind.MISSING_HEADER, lineNumber)

        when {
            line.startsWith(INFO_TAG, ignoreCase = true) -> {
                // A second #EXTINF before any locator reports the first at its own line and drops
                // every directive collected so far.
                if (pendingInfo != null) {
                    issue(IssueKind.INFO_WITHOUT_URL, pendingInfoLine)
                    clearPending()
                }
                val info = parseExtinf(line.substring(INFO_TAG.length))
                if (info.malformed) issue(IssueKind.MALFORMED_INFO, lineNumber)
                if (info.truncated) issue(IssueKind.ATTRIBUTES_TRUNCATED, lineNumber)
                pendingInfo = info
                pendingInfoLine = lineNumber
            }
            line.startsWith(GROUP_TAG, ignoreCase = true) -> {
                val g = line.substring(GROUP_TAG.length).trim()
                // A blank group becomes null, and a later #EXTGRP replaces an earlier one.
                pendingGroup = g.ifEmpty { null }
            }
            line.startsWith(VLCOPT_TAG, ignoreCase = true) ->
                putOption(line.substring(VLCOPT_TAG.length), pendingVlc ?: LinkedHashMap<String, String>().also { pendingVlc = it })
            line.startsWith(KODIPROP_TAG, ignoreCase = true) ->
                putOption(line.substring(KODIPROP_TAG.length), pendingKodi ?: LinkedHashMap<String, String>().also { pendingKodi = it })
            // The specific tags are tested first; any other #EXT line is kept verbatim up to
            // maxDirectivesPerEntry, and lines past that are dropped without an issue.
            line.startsWith(EXT_PREFIX, ignoreCase = true) -> {
                val extras = pendingExtras ?: ArrayList<String>().also { pendingExtras = it }
                if (extras.size < limits.maxDirectivesPerEntry) extras.add(line)
            }
            line.startsWith("#") -> Unit // plain comment: ignored
            else -> emit(line) // media locator
        }
    }

    private fun emit(locator: String) {
        val info = pendingInfo
        // A locator with no #EXTINF is still emitted with empty attributes; it is only reported.
        if (info == null) issue(IssueKind.URL_WITHOUT_INFO, lineNumber)

        val resolved = Locators.resolve(baseUrl, locator)
        val scheme = resolved?.let(Locators::schemeOf)

        when {
            resolved == null -> issue(IssueKind.UNRESOLVED_RELATIVE_URL, lineNumber)
            // A resolved locator with no scheme gives null, which is reported with an empty detail
            // unless null is among the allowed schemes.
            scheme !in limits.allowedSchemes -> issue(IssueKind.DISALLOWED_SCHEME, lineNumber, scheme ?: "")
            // The locator that hits the limit is not delivered, and setting limitReached stops all
            // later processing.
            entryCount >= limits.maxEntries -> {
                issue(IssueKind.ENTRY_LIMIT_REACHED, lineNumber)
                limitReached = true
            }
            else -> {
                val attributes = info?.attributes ?: emptyMap()
                // The title falls back from a non-blank #EXTINF title to tvg-name and then to "":
                // for `#EXTINF:-1 tvg-name="News",` it becomes "News".
                val title = info?.takeIf { it.title.isNotBlank() }?.title
                    ?: attributes["tvg-name"]
                    ?: ""
                // A non-blank group-title attribute takes precedence over #EXTGRP.
                val groupTitle = (attributes["group-title"]?.trim()?.takeIf { it.isNotEmpty() }) ?: pendingGroup
                // The pending collections are handed over as they are; clearPending only drops the
                // parser's references, so the entry keeps them.
                onEntry(
                    RawEntry(
                        ordinal = entryCount,
                        lineNumber = lineNumber,
                        url = resolved,
                        title = title,
                        durationSeconds = info?.duration?.takeIf { it > 0.0 },
                        attributes = attributes,
                        groupTitle = groupTitle,
                        vlcOptions = pendingVlc ?: emptyMap(),
                        kodiProperties = pendingKodi ?: emptyMap(),
                        extraDirectives = pendingExtras ?: emptyList(),
                    ),
                )
                // Incremented only on delivery, so indices stay contiguous when locators are
                // rejected.
                entryCount++
            }
        }
        // Runs on every path, so a rejected locator still consumes its directives.
        clearPending()
    }

    private fun clearPending() {
        pendingInfo = null
        pendingGroup = null
        pendingVlc = null
        pendingKodi = null
        pendingExtras = null
    }

    private fun putOption(body: String, target: MutableMap<String, String>) {
        val eq = body.indexOf('=')
        // eq <= 0 rejects both a missing '=' and an '=' at position 0; each map is capped at
        // maxAttributesPerEntry.
        if (eq <= 0 || target.size >= limits.maxAttributesPerEntry) return
        val key = body.substring(0, eq).trim().lowercase()
        val value = body.substring(eq + 1).trim().take(limits.maxAttributeValueLength)
        // Keys are trimmed and lowercased and the first value wins; " =v" has eq 1 but an empty
        // key, so it is rejected.
        if (key.isNotEmpty() && key !in target) target[key] = value
    }

    // --- #EXTINF parsing ------------------------------------------------------

    private fun parseExtinf(body: String): InfoLine {
        var i = 0
        val n = body.length
        while (i < n && body[i].isWhitespace()) i++

        // A first token that is already KEY=VALUE means the duration field is missing
        // (`#EXTINF:Name="x",Title`): fall through to attribute scanning, keeping the attributes.
        var duration: Double? = null
        var malformed = false
        val tokenStart = i
        // The first token ends at whitespace or a comma: in "-1,News" it is "-1", and i stops at
        // the comma.
        while (i < n && !body[i].isWhitespace() && body[i] != ',') i++
        val token = body.substring(tokenStart, i)
        // Rewinding lets the attribute scanner read that token as a pair.
        if (token.contains('=')) {
            i = tokenStart
            malformed = true
        } else if (token.isNotEmpty()) {
            // An invalid token such as "abc" is skipped for scanning and only marks the line
            // malformed.
            duration = parseDuration(token)
            if (duration == null) malformed = true
        }

        val scan = parseAttributes(body, i)
        malformed = malformed || scan.malformed

        // For "-1,News", the scan from index 2 finds the comma at once, giving the title "News".
        val title = when {
            scan.commaIndex >= 0 -> body.substring(scan.commaIndex + 1)
            scan.stoppedAt < n -> body.substring(scan.stoppedAt) // junk without a comma
            else -> {
                malformed = true
                ""
            }
        }
        return InfoLine(duration, scan.attributes, title.trim(), malformed, scan.truncated)
    }

    /**
     * Scans `KEY=VALUE` attribute pairs starting at [from].
     *
     * [commaEndsValue] is true inside `#EXTINF` (an unquoted value ends at a comma, so
     * `type=movie,Name="x"` splits at the comma) and false inside `#EXTM3U`, where a comma
     * is part of the value.
     */
    private fun parseAttributes(body: String, from: Int = 0, commaEndsValue: Boolean = true): AttributeScan {
        val attributes = LinkedHashMap<String, String>()
        var truncated = false
        var malformed = false
        var i = from
        val n = body.length

        while (true) {
            while (i < n && body[i].isWhitespace()) i++
            if (i >= n) return AttributeScan(attributes, -1, n, malformed, truncated)
            if (commaEndsValue && body[i] == ',') return AttributeScan(attributes, i, i, malformed, truncated)

            val keyStart = i
            while (i < n && isAttributeKeyChar(body[i])) i++
            if (i == keyStart || i >= n || body[i] != '=') {
                // Unparseable attribute run: lenient recovery — the attributes so far are kept,
                // the rest goes to the comma/remainder.
                malformed = true
                // Whatever follows the next comma becomes the title; without a comma, the text
                // from keyStart becomes the title.
                val comma = body.indexOf(',', keyStart)
                return if (comma >= 0) AttributeScan(attributes, comma, comma, malformed, truncated)
                else AttributeScan(attributes, -1, keyStart, malformed, truncated)
            }

            // Lowercasing lets lookups of "tvg-name" and "group-title" match any casing in the
            // input.
            val key = body.substring(keyStart, i).lowercase()
            i++ // '='
            val valueStart: Int
            val valueEnd: Int
            // A quoted value ends at the next identical quote character; the other quote kind may
            // appear inside it.
            if (i < n && (body[i] == '"' || body[i] == '\'')) {
                val quote = body[i]
                val close = body.indexOf(quote, i + 1)
                if (close < 0) { // unterminated quote: take the rest of the line
                    valueStart = i + 1
                    valueEnd = n
                    i = n
                    malformed = true
                } else {
                    valueStart = i + 1
                    valueEnd = close
                    i = close + 1
                }
            } else {
                valueStart = i
                // An unquoted value ends at whitespace, or at a comma inside #EXTINF.
                while (i < n && !body[i].isWhitespace() && !(commaEndsValue && body[i] == ',')) i++
                valueEnd = i
            }
            val value = body.substring(valueStart, valueEnd)

            if (key !in attributes) {
                // Past the attribute cap, new keys only set truncated; scanning continues, so the
                // comma and title are still found.
                if (attributes.size >= limits.maxAttributesPerEntry) {
                    truncated = true
                } else {
                    // With a maximum of 5, "abcdefg" is stored as "abcde" and marked truncated.
                    if (value.length > limits.maxAttributeValueLength) truncated = true
                    attributes[key] = value.take(limits.maxAttributeValueLength)
                }
            }
            // A key repeated on the same line is ignored entirely (first value wins,
            // count limits unaffected).
        }
    }

    /** Duration field: optional sign (`-` or `+`), digits, optional `.digits`. */
    private fun parseDuration(token: String): Double? {
        var i = 0
        if (i < token.length && (token[i] == '-' || token[i] == '+')) i++
        val intStart = i
        while (i < token.length && token[i] in '0'..'9') i++
        if (i == intStart || i - intStart > 9) return null // no integer part / bigger than 999,999,999
        if (i < token.length && token[i] == '.') {
            i++
            val fracStart = i
            while (i < token.length && token[i] in '0'..'9') i++
            if (i == fracStart) return null
        }
        // Trailing characters reject the token: "10s" gives null, while "+2.5" parses to 2.5.
        return if (i == token.length) token.toDouble() else null
    }

    /**
     * Characters allowed in an attribute key; any other character before '=' makes the attribute
     * run unparseable.
     */
    private fun isAttributeKeyChar(c: Char): Boolean =
        c.isLetterOrDigit() || c == '-' || c == '_' || c == ':' || c == '.'

    private fun issue(kind: IssueKind, line: Int, detail: String = "") {
        // Every issue is counted, but the list stops growing at maxStoredIssues.
        totalIssues++
        if (issues.size < limits.maxStoredIssues) issues.add(ParseIssue(kind, line, detail))
    }

    // --- Internal line representations -----------------------------------------

    private class AttributeScan(
        val attributes: Map<String, String>,
        val commaIndex: Int,
        val stoppedAt: Int,
        val malformed: Boolean,
        val truncated: Boolean,
    )

    /**
     * Result of parseExtinf; duration is null when the field is missing or invalid.
     */
    private class InfoLine(
        val duration: Double?,
        val attributes: Map<String, String>,
        val title: String,
        val malformed: Boolean,
        val truncated: Boolean,
    )

    companion object {
        private const val HEADER_TAG = "#EXTM3U"
        private const val INFO_TAG = "#EXTINF:"
        private const val GROUP_TAG = "#EXTGRP:"
        private const val VLCOPT_TAG = "#EXTVLCOPT:"
        private const val KODIPROP_TAG = "#KODIPROP:"
        private const val EXT_PREFIX = "#EXT"

        /** One-shot helper for a complete input. Resolves all entries eagerly into a list. */
        fun parse(
            text: CharSequence,
            baseUrl: String? = null,
            limits: ParserLimits = ParserLimits(),
        ): Pair<List<RawEntry>, ParseReport> {
            val entries = ArrayList<RawEntry>()
            // The callback only appends to a list, so every entry is held in memory.
            val parser = M3uParser(baseUrl, limits) { entries.add(it) }
            parser.feed(text)
            // finish runs before the pair is built, so the final line is flushed into entries
            // first.
            return entries to parser.finish()
        }
    }
}
