/*
 * Turns an XMLTV character stream, fed in pieces of any size, into channel and programme records
 * handed to callbacks, followed by one summary report. feed drives a character state machine whose
 * state lives entirely in fields, so a tag, comment, CDATA section, declaration or skipped
 * programme cut by a chunk boundary resumes in the next call. Complete tags go to handleTag, which
 * keeps a stack of open element names through openElement and closeElement. The builders for the
 * current top-level channel or programme collect attributes and captured child text, and closing
 * the element emits them after validation. Issues are counted throughout; finish must be called
 * once, after the last feed, and feed may not follow it.
 */
package app.belnotia.core.epg

/**
 * Streaming XMLTV parser and EPG normalizer.
 *
 * Well-formedness is checked loosely: malformed markup is reported as an issue and parsing goes on.
 *
 * ### Design
 *
 *  * **Streaming.** [feed] accepts characters in arbitrary chunks. Each [EpgChannel] and
 *    [EpgProgramme] is delivered through [onChannel] / [onProgramme] the moment its closing tag is
 *    seen — the input is never materialized.
 *  * **Bounded.** Every dimension of the input is limited (nesting depth, tag length, text length,
 *    values per field, programmes per parser — see [EpgLimits]).
 *  * **Entities resolved.** Text and attribute values have entities (`&amp;` …) decoded;
 *    the deliverables carry clean strings. Unresolved or oversized entities are left **literal**.
 *  * **Issues never stop parsing.** [finish] returns an [EpgReport]: every issue is counted, the
 *    first ones kept in detail (see [EpgIssue]) — [EpgReport.issues] holds at most
 *    [EpgLimits.maxStoredIssues].
 *
 * ### Time
 *
 * Listing times are parsed with [XmltvTime]; [defaultOffsetMinutes] applies to times without an
 * explicit offset.
 *
 * ### Filtering
 *
 * An [accept] predicate (channel id, start, stop): programmes it turns down are skipped through
 * without parsing their subtree. Channel definitions are always kept.
 *
 * Not thread-safe.
 */
class XmltvParser(
    /** Offset (minutes east of UTC) assumed for listing times without an explicit offset. */
    private val defaultOffsetMinutes: Int = 0,
    /** Hard bounds (see [EpgLimits]). */
    private val limits: EpgLimits = EpgLimits(),
    /** Invoked with each fully-parsed channel definition. */
    private val onChannel: (EpgChannel) -> Unit,
    /** Invoked with each fully-parsed, valid programme. */
    private val onProgramme: (EpgProgramme) -> Unit,
    /**
     * When non-null, programme records the predicate rejects are skipped — their content is not
     * tree-parsed and never reaches [onProgramme]. Arguments: channel id, start, stop (null when
     * absent/invalid). Channel definitions are always kept.
     */
    private val accept: ((channelId: String, startMillis: Long, stopMillis: Long?) -> Boolean)? = null,
) {
    // ---- scanner state ----

    private enum class Mode { TEXT, TAG, COMMENT, CDATA, DECLARATION, SKIP }

    /**
     * Scanner state; every feed call resumes from it, which is what makes arbitrary chunk cuts
     * harmless.
     */
    private var mode = Mode.TEXT
    /**
     * Shared buffer: in TAG mode the raw tag text between `<` and `>`, in COMMENT mode the last
     * three characters, in CDATA mode the not-yet-emitted tail that might start `]]>`.
     */
    private val tag = StringBuilder()
    /**
     * Once set, the tag buffer is emptied and stays empty, and the tag is reported as TAG_TOO_LONG
     * instead of handled when its `>` arrives.
     */
    private var tagOverflow = false

    /** The quote char an attribute value opened in the current tag is waiting to be closed with. */
    private var tagQuote: Char? = null

    /** Internal-subset bracket depth while skipping a declaration (state survives chunk cuts). */
    private var declarationDepth = 0

    // ---- text capture ----

    private val text = StringBuilder()
    /**
     * Keeps TEXT_TRUNCATED to one issue per captured element; cleared when a capturing element
     * opens.
     */
    private var textOverflow = false

    /**
     * Guards both feed and finish, so each throws IllegalStateException once finish has run.
     */
    private var finished = false

    /** Characters of [CLOSE_PROGRAMME] matched so far in SKIP mode (state survives chunk cuts). */
    private var skipMatched = 0

    // ---- open-element model ----

    private val stack = ArrayList<String>()

    /** Unclosed opens swallowed by [EpgLimits.maxDepth]; their closes are swallowed too. */
    private var depthOverflow = 0
    /**
     * Builder for the channel currently open directly under the root.
     */
    private var channel: ChannelBuilder? = null
    /**
     * Builder for the programme currently open directly under the root; null while a programme
     * turned down by accept is open, which also switches off capturing and child handling for it.
     */
    private var programme: ProgrammeBuilder? = null

    /** Language (`lang`) and `system` in effect for the text element being captured. */
    private var captureLang: String? = null
    /**
     * Only the episode-num branch of finishCapture reads the system value.
     */
    private var captureSystem: String? = null

    // ---- report ----

    private var channelCount = 0
    /**
     * Counts delivered programmes only; rejected ones do not use up the maxProgrammes budget.
     */
    private var programmeCount = 0
    /**
     * Once set, every later programme is dropped without a further issue.
     */
    private var programmeLimitHit = false
    private val issues = ArrayList<EpgIssue>()
    /**
     * Counts every issue, including those beyond the stored list's cap.
     */
    private var totalIssues = 0

    // ---- public API ----

    /**
     * Parse [chunk]; channels and programmes completed by this call are delivered through the
     * callbacks, in document order. Chunk boundaries may fall anywhere (inside tags, entities).
     */
    fun feed(chunk: CharSequence) {
        // A second finish or a late feed is a caller error and throws IllegalStateException.
        check(!finished) { "feed() after finish()" }
        // Works on a String so the fast paths can use indexOf and index access.
        val s = chunk.toString()
        val n = s.length
        var i = 0
        while (i < n) {
            when (mode) {
                // Fast path: text content — everything up to the next `<` is copied in one go.
                Mode.TEXT -> {
                    val lt = s.indexOf('<', i)
                    val end = if (lt < 0) n else lt
                    // Text between tags is kept only for capturing elements; all other text is
                    // discarded without being scanned.
                    if (end > i && capturing()) appendText(s, i, end)
                    // No `<` left: the rest of the chunk was text, and the mode stays TEXT for the
                    // next call.
                    if (lt < 0) return
                    // The `<` goes through step, which switches to TAG mode and resets the tag
                    // buffer.
                    step('<')
                    i = lt + 1
                }
                // Fast path: skipping a filtered programme — only the closing tag matters.
                Mode.SKIP -> i = skip(s, i)
                else -> {
                    // Fast path: tag CONTENT (the trailing '>' is stepped individually so
                    // attribute-quote tracking sees it) — up to the next quote or '>'.
                    if (mode == Mode.TAG && !tagOverflow && tag.length >= 8) {
                        // Reached only after at least eight characters went through step, so the
                        // comment, CDATA and declaration prefix checks (made at lengths 3, 8 and
                        // 2) are already settled.
                        val quote = tagQuote
                        var k = i
                        // Outside a quoted value the run stops at a quote or `>`, because those
                        // change tagQuote or end the tag and must go through step.
                        if (quote == null) {
                            while (k < n) {
                                val c = s[k]
                                if (c == '"' || c == '\'' || c == '>') break
                                k++
                            }
                        } else {
                            // Inside a quoted value only the matching quote matters; a `>` here is
                            // plain content.
                            val found = s.indexOf(quote, i)
                            k = if (found < 0) n else found
                        }
                        if (k > i) {
                            // Whole-run bound check: with maxTagLength 100, a 95-character tag
                            // plus a 10-character run overflows and the run is discarded; later
                            // characters take the per-character path, which no longer appends.
                            if (tag.length + (k - i) > limits.maxTagLength) {
                                tagOverflow = true
                                tag.setLength(0)
                            } else {
                                tag.append(s, i, k)
                            }
                            i = k
                        }
                        // The stopping quote or `>` is stepped on its own; when the run reached
                        // the chunk end, i equals n and the outer loop ends.
                        if (i < n) {
                            step(s[i])
                            i++
                        }
                    } else {
                        // Short tags, overflowing tags and comment, CDATA and declaration modes
                        // are scanned one character at a time.
                        step(s[i])
                        i++
                    }
                }
            }
        }
    }

    /**
     * SKIP-mode fast scan: find the closing `</programme` of the filtered subtree. The only thing
     * looked for is the closing tag.
     */
    private fun skip(s: String, from: Int): Int {
        var i = from
        val n = s.length
        while (i < n && skipMatched < CLOSE_PROGRAMME.length) {
            // Continuing a partial match, possibly begun in an earlier chunk.
            if (skipMatched > 0) {
                if (s[i] == CLOSE_PROGRAMME[skipMatched]) {
                    skipMatched++
                    i++
                } else {
                    // i is not advanced on a mismatch, so the same character is examined again
                    // from state 0; a `<` there can start a new match.
                    skipMatched = 0
                }
                continue
            }
            // Only a `<` can begin the closing tag, so everything up to it is skipped in one
            // indexOf.
            val lt = s.indexOf('<', i)
            if (lt < 0) return n // the state survives into the next chunk
            // The `<` itself counts as the first matched character.
            skipMatched = 1
            i = lt + 1
        }
        // Example: `</pro` at the end of one chunk leaves skipMatched at 5, and `gramme>` in the
        // next completes the match here.
        if (skipMatched == CLOSE_PROGRAMME.length) {
            skipMatched = 0
            // `</programme` is consumed, its name is free to finish: keep scanning in TAG mode.
            mode = Mode.TAG
            // The tag buffer is seeded with `/programme`, so the remaining whitespace and `>`
            // finish an ordinary closing tag and closeElement pops the programme that openElement
            // pushed.
            tag.setLength(0)
            tag.append(CLOSE_PROGRAMME, 1, CLOSE_PROGRAMME.length) // "/programme"
            tagOverflow = false
            tagQuote = null
        }
        // feed resumes from this index in whatever mode is now set.
        return i
    }

    /**
     * Complete the feed and return the report. Unfinished markup or unclosed elements are reported
     * as an issue.
     */
    fun finish(): EpgReport {
        check(!finished) { "finish() called twice" }
        finished = true
        // A mode other than TEXT means input ended inside a tag, comment, CDATA section,
        // declaration or skipped programme; a non-empty stack means unclosed elements, the root
        // included. Either case gives a single issue.
        if (mode != Mode.TEXT || stack.isNotEmpty()) {
            issue(EpgIssueKind.MALFORMED_MARKUP, "unexpected end of input")
        }
        // The pending partial programme/channel is dropped, not delivered.
        return EpgReport(
            channelCount,
            programmeCount,
            issues.toList(),
            totalIssues,
        )
    }

    // ---- scanner ----

    /** Feed one char. Used for tag continuations; plain text goes through [feed]'s fast path. */
    private fun step(c: Char) {
        when (mode) {
            // feed only sends `<` here in TEXT mode; text runs take the bulk path.
            Mode.TEXT -> if (c == '<') {
                mode = Mode.TAG
                tag.setLength(0)
                tagOverflow = false
                tagQuote = null
            } else if (capturing()) {
                appendText(c)
            }

            // skip() owns SKIP mode.
            Mode.SKIP -> {}

            // In a tag, quotes are opaque (`>` inside an attribute value must not close the tag).
            Mode.TAG -> {
                // The open-quote check comes first, so `>` and the other quote character inside a
                // value are ordinary content.
                val quote = tagQuote
                when {
                    quote != null -> if (c == quote) tagQuote = null
                    c == '"' || c == '\'' -> tagQuote = c
                    // The `>` is not stored: handleTag receives only the text between the
                    // brackets.
                    c == '>' -> {
                        mode = Mode.TEXT
                        if (tagOverflow) issue(EpgIssueKind.TAG_TOO_LONG) else handleTag(tag.toString())
                        return
                    }
                }
                // Quote characters are kept in the buffer so parseAttributes can find value
                // boundaries.
                if (!tagOverflow) {
                    tag.append(c)
                    when {
                        // Example: `<!---->` switches here after `!--` with an empty buffer, and
                        // the following `-->` ends the comment.
                        tag.length == 3 && tag.startsWith("!--") -> {
                            mode = Mode.COMMENT
                            tag.setLength(0)
                        }
                        tag.length == 8 && tag.startsWith("![CDATA[") -> {
                            mode = Mode.CDATA
                            tag.setLength(0)
                        }
                        // Any other `<!` form is skipped as a declaration.
                        tag.length == 2 && tag[0] == '!' && tag[1] != '-' && tag[1] != '[' -> {
                            // `<!DOC…>` with possible `[ … ]` internal subsets.
                            mode = Mode.DECLARATION
                            declarationDepth = 0
                        }
                        // Per-character bound; the fast path in feed applies the same bound to
                        // whole runs.
                        tag.length > limits.maxTagLength -> {
                            tagOverflow = true
                            tag.setLength(0)
                        }
                    }
                }
            }

            Mode.COMMENT -> {
                tag.append(c)
                // Only the last three characters are kept, to spot the closing `-->`.
                if (tag.length > 3) tag.deleteCharAt(0)
                // Matches only once three characters have been collected after `<!--`.
                if (tag.endsWith("-->")) mode = Mode.TEXT
            }

            Mode.CDATA -> {
                tag.append(c)
                // Example: `a]]>` leaves `a]]>` in the buffer, so `a` is emitted and the three
                // closing characters are dropped.
                if (tag.endsWith("]]>")) {
                    // The closing `]]>` is dropped; the rest of the held tail is text.
                    if (capturing()) {
                        for (k in 0 until tag.length - 3) appendText(tag[k])
                    }
                    tag.setLength(0)
                    mode = Mode.TEXT
                } else if (tag.length > 3) {
                    // Content streams out as it scans, keeping only the possible `]]>` tail in
                    // `tag` — bounded memory inside a section.
                    if (capturing()) appendText(tag[0])
                    // Keeps the buffer at most three characters after each step.
                    tag.deleteCharAt(0)
                }
            }

            // Square brackets nest, so a `>` inside an internal subset such as `[<!ENTITY …>]`
            // does not end the declaration.
            Mode.DECLARATION -> when (c) {
                '[' -> declarationDepth++
                ']' -> if (declarationDepth > 0) declarationDepth--
                '>' -> if (declarationDepth == 0) mode = Mode.TEXT
                else -> {}
            }
        }
    }

    private fun handleTag(raw: String) {
        // XML declarations and processing instructions are ignored entirely.
        if (raw.startsWith("?")) return // processing instruction / XML declaration
        // The closing name is trimmed, so `</title >` matches `title`.
        if (raw.startsWith("/")) {
            closeElement(raw.substring(1).trim())
            return
        }
        // Example: `icon src="x"/` is treated as `icon src="x"` opened and closed at once.
        val selfClosing = raw.endsWith("/")
        val body = if (selfClosing) raw.substring(0, raw.length - 1) else raw
        // The name ends at the first whitespace; what follows is handed to parseAttributes.
        val nameEnd = body.indexOfFirst { it.isWhitespace() }.let { if (it < 0) body.length else it }
        val name = body.substring(0, nameEnd)
        if (name.isEmpty()) {
            issue(EpgIssueKind.MALFORMED_MARKUP, "empty tag name")
            return
        }
        val attributes = parseAttributes(body, nameEnd)
        openElement(name, attributes)
        // Selective mode: a programme the accept predicate turns down is skipped through without
        // parsing its subtree. Self-closing programmes have no subtree to skip.
        val dropPending = programme
        // stack.size == 2 after openElement means the programme sits directly under the root; the
        // builder is non-null only in that position.
        if (name == "programme" && dropPending != null && stack.size == 2 && turnedDown(dropPending)) {
            // With the builder gone, no child text is captured and closeElement emits nothing,
            // while the stack entry remains and is popped by the closing tag.
            programme = null
            if (!selfClosing) {
                mode = Mode.SKIP
                skipMatched = 0
            }
        }
        // A self-closing element is opened and closed at once, so it never captures text.
        if (selfClosing) closeElement(name)
    }

    private fun turnedDown(builder: ProgrammeBuilder): Boolean {
        val keep = accept ?: return false
        // A missing channel or start keeps the programme, so that emitProgramme reports the
        // problem instead of it vanishing silently.
        val channelId = builder.attributes["channel"]?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        // An unparseable start is kept, so that emitProgramme reports it.
        val start = XmltvTime.parseEpochMillis(builder.attributes["start"] ?: return false, defaultOffsetMinutes)
            ?: return false
        // An absent or unparseable stop reaches the predicate as null.
        val stopRaw = builder.attributes["stop"]
        val stop = stopRaw?.let { XmltvTime.parseEpochMillis(it, defaultOffsetMinutes) }
        // The predicate answers keep, so its negation means skip.
        return !keep(channelId, start, stop)
    }

    private fun openElement(name: String, attributes: Map<String, String>) {
        // Opens past maxDepth are counted instead of pushed, and DEPTH_LIMIT is reported only for
        // the first of a run.
        if (stack.size >= limits.maxDepth) {
            // Swallowed; the matching close is swallowed too (see closeElement).
            depthOverflow++
            if (depthOverflow == 1) issue(EpgIssueKind.DEPTH_LIMIT)
            return
        }
        stack.add(name)
        // Read after the push, so this is the new element's parent.
        val parent = stack.getOrNull(stack.size - 2)
        when {
            // Only channel elements directly under the root start a builder, and the id is trimmed
            // here.
            name == "channel" && parent == "tv" -> channel = ChannelBuilder(attributes["id"]?.trim())
            name == "programme" && parent == "tv" -> programme = ProgrammeBuilder(attributes)
            // Only the first level under a channel or programme is inspected; deeper elements
            // never set fields.
            parent == "channel" && channel != null && name == "icon" -> channel!!.icon = attributes["src"]
            // new and live are flags set by the element's mere presence.
            parent == "programme" && programme != null -> when (name) {
                "icon" -> programme!!.icon = attributes["src"]
                "new" -> programme!!.isNew = true
                "live" -> programme!!.isLive = true
                else -> {}
            }
        }
        // Opening a captured field resets the text buffer and records its lang and system for
        // finishCapture.
        if (capturing()) {
            text.setLength(0)
            textOverflow = false
            captureLang = attributes["lang"]; captureSystem = attributes["system"]
        }
    }

    private fun closeElement(name: String) {
        // Closes are matched to swallowed opens by count, not by name.
        if (depthOverflow > 0) {
            depthOverflow--
            return
        }
        // Example: with stack [tv, programme, title], `</programme` reports an issue, pops title
        // without finishing its capture, then closes the programme normally; a close matching no
        // open element is only reported.
        if (stack.isEmpty() || stack.last() != name) {
            issue(EpgIssueKind.MALFORMED_MARKUP, "unexpected </$name>")
            // Recover by structure: unwind to the nearest matching open element, if any.
            val index = stack.lastIndexOf(name)
            if (index < 0) return
            while (stack.size > index + 1) stack.removeAt(stack.size - 1)
        }
        // Capture ends before the pop, because capturing and finishCapture read the element from
        // the top of the stack.
        if (capturing()) finishCapture(name)
        stack.removeAt(stack.size - 1)
        when {
            // A size of 1 after the pop means the element was a direct child of the root.
            name == "channel" && stack.size == 1 -> {
                channel?.let(::emitChannel)
                channel = null
            }
            name == "programme" && stack.size == 1 -> {
                programme?.let(::emitProgramme)
                programme = null
            }
        }
    }

    /** Whether the element on top of the stack captures its text content (XMLTV shape). */
    private fun capturing(): Boolean {
        val n = stack.size
        // The shallowest captured element, such as root, channel, display-name, is at depth 3;
        // only direct children of a live builder capture.
        if (n < 3) return false
        val parent = stack[n - 2]
        val current = stack[n - 1]
        return when {
            parent == "channel" && channel != null -> current == "display-name"
            parent == "programme" && programme != null -> current in CAPTURED_PROGRAMME_FIELDS
            else -> false
        }
    }

    private fun appendText(c: Char) {
        if (text.length >= limits.maxTextLength) {
            textTruncated()
        } else {
            text.append(c)
        }
    }

    /** Bulk append with the bound applied once per run, not once per character. */
    private fun appendText(s: String, from: Int, to: Int) {
        // Never negative, since text never grows past maxTextLength.
        val room = limits.maxTextLength - text.length
        if (to - from <= room) {
            text.append(s, from, to)
            return
        }
        // Example: maxTextLength 10, 8 characters held and a 5-character run: 2 are kept and the
        // truncation is reported.
        if (room > 0) text.append(s, from, from + room)
        textTruncated()
    }

    private fun textTruncated() {
        // Further overflowing characters are dropped without adding issues.
        if (!textOverflow) {
            textOverflow = true
            issue(EpgIssueKind.TEXT_TRUNCATED)
        }
    }

    private fun finishCapture(name: String) {
        // Entities are decoded on the whole value, so a reference split across chunks still
        // resolves.
        val value = decodeEntities(text.toString()).trim().ownCopy()
        text.setLength(0)
        // Whitespace-only content adds nothing.
        if (value.isEmpty()) return
        val lang = captureLang?.takeIf { it.isNotBlank() }
        val localized = LocalizedText(value, lang)
        // The channel branch applies only when the closing element's parent is channel; extra
        // names beyond maxValuesPerField are dropped.
        channel?.let { builder ->
            if (stack.getOrNull(stack.size - 2) == "channel") {
                if (builder.names.size < limits.maxValuesPerField) builder.names += localized
                return
            }
        }
        // No programme builder means a turned-down programme, so the value is discarded.
        val builder = programme ?: return
        when (name) {
            "title" -> builder.titles.addBounded(localized)
            "sub-title" -> builder.subTitles.addBounded(localized)
            "desc" -> builder.descriptions.addBounded(localized)
            "category" -> builder.categories.addBounded(localized)
            "episode-num" -> {
                // Numbers without a system are keyed `unknown`; for each system only the first
                // value is kept.
                val system = captureSystem?.takeIf { it.isNotBlank() } ?: "unknown"
                if (!builder.episodeNumbers.containsKey(system) &&
                    builder.episodeNumbers.size < limits.maxValuesPerField
                ) {
                    builder.episodeNumbers[system] = value
                }
            }
        }
    }

    private fun <T> ArrayList<T>.addBounded(value: T) {
        // Values beyond the bound are dropped without an issue.
        if (size < limits.maxValuesPerField) add(value)
    }

    private fun emitChannel(builder: ChannelBuilder) {
        val id = builder.id
        // Ids were trimmed when the channel opened, so a whitespace-only id fails here too.
        if (id.isNullOrEmpty()) {
            issue(EpgIssueKind.CHANNEL_WITHOUT_ID)
            return
        }
        channelCount++
        onChannel(
            EpgChannel(
                id,
                builder.names.toList(),
                builder.icon,
            ),
        )
    }

    private fun emitProgramme(builder: ProgrammeBuilder) {
        // Checked first so nothing after the limit is validated or reported.
        if (programmeLimitHit) return // dropped; the limit was reported once
        val channelId = builder.attributes["channel"]?.trim()
        if (channelId.isNullOrEmpty()) {
            issue(EpgIssueKind.PROGRAMME_WITHOUT_CHANNEL)
            return
        }
        // A missing start and an unparseable start both give INVALID_TIME, with an empty detail
        // when missing.
        val start = builder.attributes["start"]?.let {
            XmltvTime.parseEpochMillis(it, defaultOffsetMinutes)
        } ?: run {
            issue(EpgIssueKind.INVALID_TIME, builder.attributes["start"].orEmpty())
            return
        }
        val stopRaw = builder.attributes["stop"]
        // An invalid stop is reported but the programme is still delivered, with stop null.
        val stop = stopRaw?.let { XmltvTime.parseEpochMillis(it, defaultOffsetMinutes) }
        if (stopRaw != null && stop == null) issue(EpgIssueKind.INVALID_TIME, stopRaw)
        // A stop equal to start is rejected as well.
        if (stop != null && stop <= start) {
            // Not repaired: the programme is dropped.
            issue(EpgIssueKind.STOP_BEFORE_START, channelId)
            return
        }
        // A missing title is only reported; the programme is still delivered.
        if (builder.titles.isEmpty()) issue(EpgIssueKind.PROGRAMME_WITHOUT_TITLE, channelId)
        // The budget is checked after validation, so only valid programmes count; the first one
        // over the limit sets the flag and is dropped.
        if (programmeCount >= limits.maxProgrammes) {
            programmeLimitHit = true
            issue(EpgIssueKind.PROGRAMME_LIMIT)
            return
        }
        programmeCount++
        onProgramme(
            EpgProgramme(
                channelId,
                start,
                stop,
                builder.titles.toList(),
                builder.subTitles.toList(),
                builder.descriptions.toList(),
                builder.categories.toList(),
                builder.episodeNumbers.toMap(),
                builder.icon,
                builder.isNew,
                builder.isLive,
                builder.attributes["catchup-id"],
            ),
        )
    }

    private fun parseAttributes(body: String, from: Int): Map<String, String> {
        // Insertion order follows the tag.
        val result = LinkedHashMap<String, String>()
        var i = from
        val n = body.length
        while (i < n) {
            // Example: `a = "x" b c='y'` yields a=x and c=y; the bare `b` is ignored.
            while (i < n && body[i].isWhitespace()) i++
            val nameStart = i
            // A name runs up to `=` or whitespace, so spaces around `=` are tolerated.
            while (i < n && body[i] != '=' && !body[i].isWhitespace()) i++
            if (i == nameStart) {
                // A leading `=` is stepped over so the loop always advances.
                i++ // stray `=`
                continue
            }
            // Names keep their case and any prefix as written.
            val attributeName = body.substring(nameStart, i)
            while (i < n && body[i].isWhitespace()) i++
            if (i >= n || body[i] != '=') continue // bare attribute: ignored
            // Skips the `=` before any whitespace in front of the value.
            i++
            while (i < n && body[i].isWhitespace()) i++
            if (i >= n) break
            // Either a quote character or the first character of an unquoted value.
            val quote = body[i]
            val value: String
            when (quote) {
                '"', '\'' -> {
                    // An unterminated quote takes the rest of the tag as the value; i then passes
                    // n and the loop ends.
                    val end = body.indexOf(quote, i + 1).let { if (it < 0) n else it }
                    value = body.substring(i + 1, end)
                    i = end + 1
                }
                // Unquoted value (tolerated): up to whitespace.
                else -> {
                    // Unquoted values end at whitespace.
                    val valueStart = i
                    while (i < n && !body[i].isWhitespace()) i++
                    value = body.substring(valueStart, i)
                }
            }
            // The first occurrence of a repeated attribute wins.
            if (attributeName !in result) result[attributeName] = decodeEntities(value)
        }
        return result
    }

    private fun issue(kind: EpgIssueKind, detail: String = "") {
        // Every call counts, but only the first maxStoredIssues are kept in detail.
        totalIssues++
        if (issues.size < limits.maxStoredIssues) issues += EpgIssue(kind, detail)
    }

    // ---- builders ----

    private class ChannelBuilder(val id: String?) {
        /**
         * The id may be null or empty here; emitChannel rejects both.
         */
        val names = ArrayList<LocalizedText>(2)
        var icon: String? = null
    }

    /**
     * Keeps every attribute of the programme tag, read by turnedDown and emitProgramme.
     */
    private class ProgrammeBuilder(val attributes: Map<String, String>) {
        val titles = ArrayList<LocalizedText>(1)
        val subTitles = ArrayList<LocalizedText>(0)
        val descriptions = ArrayList<LocalizedText>(1)
        val categories = ArrayList<LocalizedText>(1)
        /**
         * Keyed by system, in the order first seen.
         */
        val episodeNumbers = LinkedHashMap<String, String>()
        var icon: String? = null
        var isNew = false
        var isLive = false
    }

    companion object {
        /**
         * Only these direct children of a programme have their text captured.
         */
        private val CAPTURED_PROGRAMME_FIELDS = setOf("title", "sub-title", "desc", "category", "episode-num")

        /** Closing tag that ends a programme skipped in selective mode. */
        private const val CLOSE_PROGRAMME = "</programme"

        /**
         * Decode XML character/entity references (`&amp;` `&#38;` `&#x26;` …). Malformed or
         * oversized references are left literally — an unknown entity is never guessed at.
         */
        fun decodeEntities(s: String): String {
            // Input without `&` is returned as is.
            var amp = s.indexOf('&')
            if (amp < 0) return s
            val sb = StringBuilder(s.length)
            var from = 0
            while (amp >= 0) {
                // Example: in `a &lt; b` the name `lt` lies between `&` and `;`, giving `a < b`.
                val semi = s.indexOf(';', amp + 1)
                // A reference longer than 11 characters between `&` and `;` is not looked up.
                val decoded = if (semi < 0 || semi - amp > 12) null else entity(s.substring(amp + 1, semi))
                // On failure only the `&` is copied and the scan resumes right after it, so in
                // `&&amp;` the second reference still decodes.
                if (decoded == null) {
                    sb.append(s, from, amp + 1)
                    from = amp + 1
                } else {
                    // Output is not rescanned, so `&amp;lt;` becomes `&lt;`, not `<`.
                    sb.append(s, from, amp).append(decoded)
                    from = semi + 1
                }
                // Resumes after the last copied point.
                amp = s.indexOf('&', from)
            }
            // Appends whatever follows the last reference.
            sb.append(s, from, s.length)
            return sb.toString()
        }

        /**
         * Named references are case-sensitive; anything unrecognised yields null and stays
         * literal.
         */
        private fun entity(name: String): String? = when {
            name == "amp" -> "&"
            name == "lt" -> "<"
            name == "gt" -> ">"
            name == "quot" -> "\""
            name == "apos" -> "'"
            // Example: `#x26` parses 0x26 as hexadecimal and gives `&`.
            name.startsWith("#x") || name.startsWith("#X") ->
                name.substring(2).toIntOrNull(16)?.let(::codePointString)
            // Decimal form, such as `#38` for `&`.
            name.startsWith("#") -> name.substring(1).toIntOrNull()?.let(::codePointString)
            else -> null
        }

        private fun codePointString(cp: Int): String? {
            // NUL, lone surrogate values and values beyond the Unicode range produce null, leaving
            // the reference literal.
            if (cp == 0 || cp in 0xD800..0xDFFF || cp > 0x10FFFF) return null
            return if (cp < 0x10000) cp.toChar().toString()
            else {
                // Example: 0x1F600 gives v 0xF600, so the high surrogate is 0xD83D and the low
                // surrogate 0xDE00.
                val v = cp - 0x10000
                charArrayOf((0xD800 + (v shr 10)).toChar(), (0xDC00 + (v and 0x3FF)).toChar()).concatToString()
            }
        }

        /** Parse the `xmltv_ns` episode-num convention: `"season.episode.part"`, all zero-based. */
        fun parseXmltvNs(value: String): Pair<Int?, Int?> {
            // Example: `2.5/10.0/1` splits into `2`, `5/10` and `0/1`; the text after `/` is
            // dropped, giving 3 and 6.
            fun part(i: Int): Int? = value.split('.').getOrNull(i)
                ?.substringBefore('/')
                ?.trim()
                ?.toIntOrNull()
                ?.takeIf { it >= 0 }
                ?.plus(1) // zero-based on the wire, one-based in the model
            // Only season and episode are returned; an empty, negative or non-numeric part gives
            // null.
            return part(0) to part(1)
        }
    }
}
