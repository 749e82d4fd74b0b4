/*
 * Turns one raw playlist entry (title, URL, group title, tvg id, duration) into a cleaned title, a
 * match key, season, episode and year numbers, tag sets and a guessed content kind. analyze runs
 * one working string through fixed stages in order: up to two region prefixes, all-tag brackets,
 * free tags, the last bracketed year, the first matching episode pattern, a trailing dash year,
 * then tidy. Each stage rewrites that string, so later stages only see what earlier ones left
 * behind. Weighted Evidence items are gathered from the title, URL, group, tvg id and duration,
 * summed per kind, and the best sum becomes the kind and confidence. The only instance state is
 * currentYear, which sets the year bounds, and keepEvidence.
 */
package app.belnotia.core.normalize

import app.belnotia.core.text.TextFold
import java.util.Locale
import kotlin.text.CharCategory

/**
 * Single-pass title analyzer.
 *
 * Stateless and thread-safe; safe to reuse across a whole import batch.
 */
@Suppress("NewApi")
class TitleAnalyzer(
    private val currentYear: Int,
    /** When false, the returned analysis carries an empty evidence list. */
    private val keepEvidence: Boolean = true,
) {
    /** Version of the analysis rules. */
    val version: Int
        get() = TITLE_ANALYZER_VERSION

    fun analyze(context: TitleContext): TitleAnalysis {
        // Evidence order matters. Scores are aggregated in a LinkedHashMap, so in a tie the kind
        // that first received evidence wins.
        val evidence = ArrayList<Evidence>()
        // Every index computed below refers to this truncated, whitespace-collapsed copy.
        // isSeparator later reads the untouched context.title instead.
        var s = TextFold.collapseWhitespace(context.title.take(MAX_TITLE_LENGTH))

        // Country/language prefixes ("[ES] ..." / "ES: ...") are stripped but
        // kept as language/country metadata — they are not titles.
        val languages = LinkedHashSet<String>()
        // Insertion-ordered sets drop duplicates when the same code appears both in a prefix and
        // in a bracket tag, and they keep first-seen order.
        val countries = LinkedHashSet<String>()
        val audioLabels = LinkedHashSet<String>()
        // Allows two stacked prefixes such as "[ES] ES: Title". A failed iteration leaves s
        // unchanged, so a second try fails the same way, and at most two prefixes are ever
        // stripped.
        repeat(2) {
            val prefix = matchPrefix(s) ?: return@repeat
            // Bracketed codes are accepted in any case, so "[es]" is still looked up. Bare codes
            // must already be fully uppercase, so "Up: ..." stops here.
            if (!prefix.bracketed && prefix.token != prefix.token.uppercase(Locale.ROOT)) {
                return@repeat // bare lowercase letters may start a real title
            }
            // A token missing from Tags.region leaves the title untouched, even when it has a
            // prefix shape.
            val region = Tags.region[prefix.token.uppercase(Locale.ROOT)] ?: return@repeat
            region.apply(languages, countries, audioLabels)
            // prefix.end already points past the trailing whitespace, so the next match attempt
            // starts at the next word.
            s = s.substring(prefix.end)
            evidence += Evidence("prefix:${prefix.token.uppercase(Locale.ROOT)}", null, 0.0)
        }

        // Bracket tags — one pass, structural: a bracket is removed only when
        // EVERY token inside it is a known tag. This keeps titles with real
        // parentheses ("Cats & Dogs (parte 1)") intact.
        var quality: VideoQuality? = null
        val technical = LinkedHashSet<String>()
        if (s.hasBracket()) {
            s = replaceBrackets(s) { inner, whole ->
                val tokens = splitTagTokens(inner)
                // A bracket holding only separators, such as "( / )", yields no tokens and is
                // kept. "[1080p HEVC]" is replaced by a single space only if both tokens pass
                // Tags.isTag.
                val allTags = tokens.isNotEmpty() && tokens.all { Tags.isTag(it) }
                if (allTags) {
                    // quality is passed back through every call, so the highest quality among all
                    // tokens survives.
                    tokens.forEach { quality = absorbTag(it, quality, technical, languages, countries, audioLabels) }
                    " "
                } else {
                    whole
                }
            }
        }

        // Free quality tags anywhere; the highest quality seen wins.
        s = replaceFreeTags(s) { quality = absorbTag(it, quality, technical, languages, countries, audioLabels) }
        // Replacements left runs of spaces. The year and dash-year checks below assume collapsed
        // text.
        s = TextFold.collapseWhitespace(s)

        // Year: the LAST bracketed year is authoritative ("(2003) [1080p]"),
        // provided it is a plausible release year.
        var year: Int? = null
        if (s.hasBracket()) {
            lastBracketYear(s)?.let {
                // The window is 1888 to currentYear + 2. If currentYear is 2000, "(2002)" is taken
                // and "(2003)" stays in the title.
                if (it.year in 1888..currentYear + 2) {
                    year = it.year
                    // The range spans from the opening bracket to one past the closing bracket, so
                    // the whole "(YYYY)" goes.
                    s = s.removeRange(it.start, it.endExclusive)
                    evidence += Evidence("explicit-year", ContentKind.MOVIE, 0.5)
                }
            }
        }

        // Episode markers (multi-episode ranges supported).
        var season: Int? = null
        var episode: Int? = null
        var episodeEnd: Int? = null
        var seriesTitle: String? = null
        // Every episode pattern needs a digit, so a digit-free title skips the loop after one
        // scan.
        val hasDigit = s.any { it in '0'..'9' }
        // Patterns are tried in list order and the first match wins. "S01E02" is therefore never
        // read by the later NxNN or TxEx patterns.
        for (pattern in EPISODE_PATTERNS) {
            if (!hasDigit) break
            if (!pattern.mayMatch(s)) continue
            val m = pattern.regex.find(s) ?: continue
            season = m.groups["s"]?.value?.toInt()
            episode = m.groups["e"]?.value?.toInt()
            // Only patterns with an e2 group give a range, and only when it rises. "S01E03-E05"
            // gives episode 3 and episodeEnd 5, while "S01E05-E03" leaves episodeEnd null.
            episodeEnd = if (pattern.hasEpisodeEnd) {
                m.groups["e2"]?.value?.toInt()?.takeIf { episode != null && it > episode!! }
            } else {
                null
            }
            // The series title is the text before the marker, minus any trailing season mark. For
            // example, "Show T2 1x05" gives "Show".
            seriesTitle = withoutSeasonMark(s.substring(0, m.range.first))
            evidence += Evidence("episode-pattern:${pattern.name}", ContentKind.SERIES_EPISODE, pattern.weight)
            s = seriesTitle + " " + s.substring(m.range.last + 1)
            break
        }

        // Dash year at the very end — only without other numeric evidence.
        if (year == null && season == null && episode == null) {
            s = TextFold.collapseWhitespace(s)
            // Checking the last four characters is cheap and avoids running the regex on most
            // titles.
            if (s.endsWithFourDigits()) {
                DASH_YEAR.find(s)?.let {
                    val y = it.groupValues[1].toInt()
                    // it.range.first > 0 demands text before the dash, so a bare "- 1999" is never
                    // read as a year.
                    if (y in 1888..currentYear + 2 && it.range.first > 0) {
                        year = y
                        s = s.removeRange(it.range)
                        evidence += Evidence("dash-year", ContentKind.MOVIE, 0.5)
                    }
                }
            }
        }

        // Episodes use the series title, so any episode name after the marker is dropped from
        // cleanTitle.
        val cleanTitle = tidy(seriesTitle ?: s)

        // Low-priority year: a title that ENDS with a bare four-digit number,
        // as long as the number is not the whole title ("2012", "1917").
        var yearCandidate: Int? = null
        // Unlike the accepted years, the candidate stays inside cleanTitle and uses a narrower
        // window, 1900 to currentYear + 1. "1917" on its own matches at index 0 and is rejected,
        // while "Movie 1917" starts at the space (index 5) and qualifies.
        if (year == null && cleanTitle.endsWithFourDigits()) {
            TRAILING_NUMBER.find(cleanTitle)?.let {
                val y = it.groupValues[1].toInt()
                if (y in 1900..currentYear + 1 && it.range.first > 0) yearCandidate = y
            }
        }

        // Separators.
        if (isSeparator(context.title) && !hasVodUrl(context.url)) {
            evidence += Evidence("separator-shape", ContentKind.SEPARATOR, 5.0)
        }

        classifyUrl(context.url, evidence)
        classifyGroup(context.groupTitle, evidence)
        if (!context.tvgId.isNullOrBlank()) evidence += Evidence("tvg-id", ContentKind.LIVE, 0.6)
        // Any non-null duration counts, adding 0.4 to both MOVIE and SERIES_EPISODE.
        if (context.durationSeconds != null) {
            evidence += Evidence("positive-duration", ContentKind.MOVIE, 0.4)
            evidence += Evidence("positive-duration", ContentKind.SERIES_EPISODE, 0.4)
        }
        // A quality tag without a year or season weakly suggests a live channel.
        if (quality != null && season == null && year == null) {
            evidence += Evidence("quality-suffix-without-year", ContentKind.LIVE, 0.2)
        }

        // Aggregate the winning kind and its confidence.
        val scores = LinkedHashMap<ContentKind, Double>()
        // Evidence with a null kind, such as prefixes, is only recorded and never scored.
        for (e in evidence) {
            val k = e.kind ?: continue
            scores[k] = (scores[k] ?: 0.0) + e.weight
        }
        // Once a season or episode is found, MOVIE cannot win. For example, SxxExx 4.0 plus mp4
        // 1.0 per kind plus a movies group 1.5 leaves SERIES_EPISODE at 5.0.
        if (season != null || episode != null) scores.remove(ContentKind.MOVIE)
        val total = scores.values.sum()
        val best = scores.maxByOrNull { it.value }
        val kind = best?.takeIf { it.value > 0.0 }?.key ?: ContentKind.UNKNOWN
        // The +1.0 keeps a lone weak signal from reaching full confidence. A single tvg id gives
        // 0.6 / 1.6 = 0.375, and the example above gives 5.0 / 6.0 ≈ 0.83.
        val confidence = if (best == null || best.value <= 0.0) 0.0 else best.value / (total + 1.0)

        return TitleAnalysis(
            cleanTitle = cleanTitle,
            matchKey = TextFold.matchKey(cleanTitle),
            kind = kind,
            kindConfidence = confidence,
            season = season,
            episode = episode,
            episodeEnd = episodeEnd,
            year = year,
            yearCandidate = yearCandidate,
            languages = languages.compact(),
            countries = countries.compact(),
            quality = quality,
            technicalTags = technical.compact(),
            audioLabels = audioLabels.compact(),
            evidence = if (keepEvidence) evidence else emptyList(),
        )
    }

    /**
     * Lookups run in order: quality, then technical, then region. A token found in one map is not
     * looked up in the next. Tokens are uppercased first, so "1080p" and "1080P" share a key.
     * Tokens in no map change nothing. Quality keeps the greater value under VideoQuality's own
     * comparison.
     */
    private fun absorbTag(
        raw: String,
        current: VideoQuality?,
        technical: MutableSet<String>,
        languages: MutableSet<String>,
        countries: MutableSet<String>,
        audioLabels: MutableSet<String>,
    ): VideoQuality? {
        val token = raw.uppercase(Locale.ROOT)
        Tags.quality[token]?.let {
            return if (current == null || it > current) it else current
        }
        Tags.technical[token]?.let {
            technical.add(it)
            return current
        }
        Tags.region[token]?.apply(languages, countries, audioLabels)
        return current
    }

    /**
     * Only the path, without query and fragment, is lowercased for the segment and extension
     * checks.
     */
    private fun classifyUrl(url: String?, evidence: MutableList<Evidence>) {
        if (url == null) return
        val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
        // A "#.ext" fragment hint counts like a real VOD extension.
        val hint = url.substringAfter('#', "").lowercase(Locale.ROOT)
        // The fragment length includes the dot, so "#.ts" through "#.mpeg" qualify. A hint returns
        // early, so path segments and the real extension are not scored.
        if (hint.startsWith('.') && hint.length in 3..6) {
            evidence += Evidence("hint:$hint", ContentKind.MOVIE, 1.0)
            evidence += Evidence("hint:$hint", ContentKind.SERIES_EPISODE, 1.0)
            return
        }
        when {
            "/movie/" in path -> evidence += Evidence("url:xtream-movie", ContentKind.MOVIE, 3.0)
            "/series/" in path -> evidence += Evidence("url:xtream-series", ContentKind.SERIES_EPISODE, 3.0)
            "/live/" in path -> evidence += Evidence("url:xtream-live", ContentKind.LIVE, 3.0)
        }
        val ext = path.substringAfterLast('/').substringAfterLast('.', "")
        when {
            ext in VOD_EXTENSIONS -> {
                evidence += Evidence("ext:$ext", ContentKind.MOVIE, 1.0)
                evidence += Evidence("ext:$ext", ContentKind.SERIES_EPISODE, 1.0)
            }
            ext == "ts" || ext == "m3u8" || ext.isEmpty() -> evidence += Evidence("ext:${ext.ifEmpty { "none" }}", ContentKind.LIVE, 0.5)
        }
    }

    /**
     * Drops a trailing season mark ("Show temporada 2", "Show T2") from the
     * text that precedes an episode marker.
     */
    private fun withoutSeasonMark(title: String): String {
        // Only one or two trailing digits count as a season number, so "Show 2019" is returned
        // unchanged. Words are tried longest first, so "temporada" is stripped before "temp" or
        // "t" could match. start > 0 keeps a title that is only "Season 2" whole.
        val end = title.trimEnd().length
        var digits = end
        while (digits > 0 && title[digits - 1] in '0'..'9') digits--
        if (digits != end && end - digits <= 2) {
            var wordEnd = digits
            while (wordEnd > 0 && (title[wordEnd - 1] == ' ' || title[wordEnd - 1] == '.')) wordEnd--
            for (word in SEASON_WORDS) {
                val start = wordEnd - word.length
                if (start > 0 && title.regionMatches(start, word, 0, word.length, ignoreCase = true)) {
                    val before = title[start - 1]
                    // A lone "t" only counts as uppercase "T", glued to a lowercase word or standing alone.
                    if ((word != "t" || title[start] == 'T') &&
                        (!before.isLetterOrDigit() || word == "t" && before.isLowerCase())
                    ) {
                        return title.substring(0, start).trimEnd(' ', '-', '–', ':')
                    }
                }
            }
            return title
        }
        return title
    }

    // region helpers

    private class Prefix(val token: String, val bracketed: Boolean, val end: Int)

    /**
     * start is the opening bracket index and endExclusive is one past the closing bracket, ready
     * for removeRange.
     */
    private class BracketYear(val year: Int, val start: Int, val endExclusive: Int)

    /** Episode pattern plus its cheap precondition. */
    private class EpisodePattern(
        val name: String,
        val regex: Regex,
        val weight: Double,
        val mayMatch: (String) -> Boolean,
    ) {
        /**
         * Read from the pattern source. In EPISODE_PATTERNS only SxxExx declares e2.
         */
        val hasEpisodeEnd: Boolean = "(?<e2>" in regex.pattern
    }

    /**
     * Only opening brackets are checked. It is a cheap guard before the full scans.
     */
    private fun String.hasBracket(): Boolean = indexOf('(') >= 0 || indexOf('[') >= 0

    /**
     * A leading country/language tag: bracketed (`[ES]`, `(ES)`, `|DE|`) or
     * bare letters followed by a separator (`ES: ...`, `FR - ...`). Codes
     * glued to text with a dot ("ES.Show") belong to the title.
     */
    private fun matchPrefix(s: String): Prefix? {
        // Openers and closers need not match: "[ES)" and "ES]" both parse. A closer counts as
        // bracketed only when an opener was seen.
        val n = s.length
        var i = skipWs(s, 0)
        val open = i < n && s[i] in "[(|"
        if (open) i++
        i = skipWs(s, i)
        val letters = i
        // The loop stops at six letters, so a word of six or more letters fails the 2..5 check.
        while (i < n && i - letters < 6 && isAsciiLetter(s[i])) i++
        if (i - letters !in 2..5) return null
        var j = i
        val afterLetters = i
        j = skipWs(s, j)
        if (j < n && s[j] in "])|") {
            j = skipWs(s, j + 1)
            if (j < n && (s[j] == ':' || s[j] == '-')) j++
        } else if (j < n && s[j] == ':') {
            j = j + 1
        } else if (j < n && s[j] == '-' && j > afterLetters) {
            j = j + 1
        } else {
            return null
        }
        return Prefix(s.substring(letters, afterLetters), open, skipWs(s, j))
    }

    /** Replaces bracketed text through [transform], which receives `(inner, whole)`. */
    private fun replaceBrackets(s: String, transform: (inner: String, whole: String) -> String): String {
        // The builder is created only on the first replacement. With no replacement the original
        // string is returned as is.
        var out: StringBuilder? = null
        var copied = 0
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '[' || c == '(') {
                var j = i + 1
                // The scan stops at any bracket character and after 41 inner characters. Nested
                // text such as "[a (b)]" only offers "(b)", and long parentheticals cost bounded
                // work.
                while (j < s.length && j - i - 1 <= 40 && s[j] != ']' && s[j] != ')' && s[j] != '[' && s[j] != '(') j++
                val len = j - i - 1
                // Empty brackets and contents longer than 40 characters are left untouched for
                // later stages.
                if (j < s.length && (s[j] == ']' || s[j] == ')') && len in 1..40) {
                    val sb = out ?: StringBuilder(s.length).also { out = it }
                    sb.append(s, copied, i)
                    sb.append(transform(s.substring(i + 1, j), s.substring(i, j + 1)))
                    copied = j + 1
                    i = j + 1
                    continue
                }
            }
            i++
        }
        return out?.append(s, copied, s.length)?.toString() ?: s
    }

    /**
     * Replaces free (unbracketed) quality tags anywhere in the text.
     *
     * Tags are matched by hand with manual word boundaries; FREE_TAG
     * describes the same set.
     */
    private fun replaceFreeTags(s: String, onTag: (String) -> Unit): String {
        var out: StringBuilder? = null
        var copied = 0
        var p = 0
        while (p < s.length) {
            // A tag may only start after a non-letter, non-digit character. bound() checks the
            // character after it.
            if (p > 0 && isLetterOrNumber(s[p - 1])) {
                p++
                continue
            }
            val end = freeTagEnd(s, p)
            if (end > 0) {
                (out ?: StringBuilder(s.length).also { out = it }).append(s, copied, p).append(' ')
                onTag(s.substring(p, end))
                copied = end
                p = end
            } else {
                p++
            }
        }
        return out?.append(s, copied, s.length)?.toString() ?: s
    }

    /**
     * Returns the exclusive end of a tag starting at p, or -1. Matching is case-sensitive except
     * the listed p/i suffixes and the h/x before 26x. "HD" needs a boundary, so "HDR10+" falls
     * through to the HDR branch, which takes the '+' when present.
     */
    private fun freeTagEnd(s: String, p: Int): Int {
        val n = s.length
        return when (s[p]) {
            'F' -> if (bound(p, n, s, lit(s, p, "FHD"))) lit(s, p, "FHD") else -1
            'U' -> if (bound(p, n, s, lit(s, p, "UHD"))) lit(s, p, "UHD") else -1
            '4' -> when {
                bound(p, n, s, lit(s, p, "4K")) -> lit(s, p, "4K")
                bound(p, n, s, withSuffix(n, s, p, "480", "pP")) -> withSuffix(n, s, p, "480", "pP")
                else -> -1
            }
            '2' -> if (bound(p, n, s, withSuffix(n, s, p, "2160", "pP"))) withSuffix(n, s, p, "2160", "pP") else -1
            '7' -> if (bound(p, n, s, withSuffix(n, s, p, "720", "pP"))) withSuffix(n, s, p, "720", "pP") else -1
            '1' -> if (bound(p, n, s, withSuffix(n, s, p, "1080", "pPiI"))) withSuffix(n, s, p, "1080", "pPiI") else -1
            '5' -> when {
                bound(p, n, s, withSuffix(n, s, p, "576", "pPiI")) -> withSuffix(n, s, p, "576", "pPiI")
                bound(p, n, s, lit(s, p, "50FPS")) -> lit(s, p, "50FPS")
                else -> -1
            }
            '6' -> if (bound(p, n, s, lit(s, p, "60FPS"))) lit(s, p, "60FPS") else -1
            'H', 'h' -> when {
                s[p] == 'H' && bound(p, n, s, lit(s, p, "HD")) -> lit(s, p, "HD")
                s[p] == 'H' && bound(p, n, s, lit(s, p, "HEVC")) -> lit(s, p, "HEVC")
                // Covers "h.264" and "H.265". After these, a lowercase 'h' stops, since only 'H'
                // may start HD, HEVC or HDR.
                p + 1 < n && s[p + 1] == '.' && bound(p, n, s, twentySix(n, s, p + 2)) -> twentySix(n, s, p + 2)
                bound(p, n, s, twentySix(n, s, p + 1)) -> twentySix(n, s, p + 1)
                s[p] != 'H' -> -1
                else -> {
                    val hdr10 = lit(s, p, "HDR10")
                    if (hdr10 > 0 && hdr10 < n && s[hdr10] == '+' && bound(p, n, s, hdr10 + 1)) {
                        hdr10 + 1
                    } else if (bound(p, n, s, hdr10)) {
                        hdr10
                    } else if (bound(p, n, s, lit(s, p, "HDR"))) {
                        lit(s, p, "HDR")
                    } else {
                        -1
                    }
                }
            }
            'x', 'X' -> if (bound(p, n, s, twentySix(n, s, p + 1))) twentySix(n, s, p + 1) else -1
            'V' -> when {
                bound(p, n, s, lit(s, p, "VOSE")) -> lit(s, p, "VOSE")
                bound(p, n, s, lit(s, p, "VOS")) -> lit(s, p, "VOS")
                else -> -1
            }
            'S' -> if (bound(p, n, s, lit(s, p, "SD"))) lit(s, p, "SD") else -1
            'M' -> if (bound(p, n, s, lit(s, p, "MULTI"))) lit(s, p, "MULTI") else -1
            'D' -> if (bound(p, n, s, lit(s, p, "DUAL"))) lit(s, p, "DUAL") else -1
            else -> -1
        }
    }

    /**
     * e > p also rejects the -1 sent by a failed lit or withSuffix, because p is never negative.
     */
    private fun bound(p: Int, n: Int, s: String, e: Int) = e > p && (e == n || !isLetterOrNumber(s[e]))

    private fun lit(s: String, p: Int, t: String) = if (s.startsWith(t, p)) p + t.length else -1

    /**
     * Needs one suffix character, so "1080i" ends one past the 'i' and a bare "1080" is no tag.
     */
    private fun withSuffix(n: Int, s: String, p: Int, t: String, suffixes: String): Int {
        val e = lit(s, p, t)
        return if (e > 0 && e < n && suffixes.indexOf(s[e]) >= 0) e + 1 else -1
    }

    /**
     * The bounds check means "x26" at the very end of the text returns -1 instead of reading past
     * it.
     */
    private fun twentySix(n: Int, s: String, from: Int): Int =
        if (from + 2 < n && s[from] == '2' && s[from + 1] == '6' && (s[from + 2] == '4' || s[from + 2] == '5')) from + 3 else -1

    /** Splits tag contents on whitespace, slashes, pipes, commas and plus signs. */
    private fun splitTagTokens(inner: String): List<String> {
        // Explicit scan instead of Regex.split.
        val out = ArrayList<String>(4)
        var start = -1
        // The extra index inner.length acts as a final separator and flushes the last token. Runs
        // of separators give no empty tokens, so "1080p / HEVC" gives two tokens.
        for (i in 0..inner.length) {
            val sep = i == inner.length || inner[i].isRegexSpace() || inner[i].let { it == '/' || it == '|' || it == ',' || it == '+' }
            if (!sep && start < 0) start = i
            if (sep && start >= 0) {
                out += inner.substring(start, i)
                start = -1
            }
        }
        return out
    }

    /** LAST bracketed year ("(YYYY)" / "[YYYY]"). */
    private fun lastBracketYear(s: String): BracketYear? {
        var result: BracketYear? = null
        var i = 0
        while (i < s.length) {
            if (s[i] == '[' || s[i] == '(') {
                val start = skipWs(s, i + 1)
                // start + 4 <= length makes the reads at start + 2 and start + 3 valid. Otherwise
                // head is empty and matches nothing.
                val head = if (start + 4 <= s.length) s.substring(start, start + 2) else ""
                if (head == "18" || head == "19" || head == "20") {
                    if (s[start + 2] in '0'..'9' && s[start + 3] in '0'..'9') {
                        val end = skipWs(s, start + 4)
                        if (end < s.length && (s[end] == ']' || s[end] == ')')) {
                            // Each later match overwrites result, so the last bracketed year wins.
                            // The caller checks the range.
                            result = BracketYear(s.substring(start, start + 4).toInt(), i, end + 1)
                            i = end + 1
                            continue
                        }
                    }
                }
            }
            i++
        }
        return result
    }

    private fun String.endsWithFourDigits(): Boolean =
        length >= 4 && (length - 4 until length).all { this[it] in '0'..'9' }

    /**
     * The same path and extension derivation as classifyUrl, but fragment hints and "/live/" are
     * ignored.
     */
    private fun hasVodUrl(url: String?): Boolean {
        if (url == null) return false
        val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
        val ext = path.substringAfterLast('/').substringAfterLast('.', "")
        return "/movie/" in path || "/series/" in path || ext in VOD_EXTENSIONS
    }

    /** Group titles are weak priors, never decisions. */
    private fun classifyGroup(group: String?, evidence: MutableList<Evidence>) {
        if (group.isNullOrBlank()) return
        // Group words hit the lists only as whole single words from the match key. The when stops
        // at the first hit, so a group naming both series and movies yields only group:series.
        val words = TextFold.matchKey(group).split(' ').toSet()
        when {
            words.any { it in SERIES_GROUP_WORDS } -> evidence += Evidence("group:series", ContentKind.SERIES_EPISODE, 1.5)
            words.any { it in MOVIE_GROUP_WORDS } -> evidence += Evidence("group:movies", ContentKind.MOVIE, 1.5)
            words.any { it in LIVE_GROUP_WORDS } -> evidence += Evidence("group:live", ContentKind.LIVE, 1.0)
        }
    }

    /** Separator shapes: a leading decorative run or a mostly decorative title. */
    private fun isSeparator(title: String): Boolean {
        val s = title.trim()
        // Example: "##### SPORTS #####" has a leading run of 5 and counts as a separator. "★
        // Channel" has run 1 and 1 * 2 < 9, so it does not.
        if (s.length < 3) return false
        val decorative = s.count { it in SEPARATOR_CHARS }
        val run = s.takeWhile { it in SEPARATOR_CHARS || it == ' ' }.count { it in SEPARATOR_CHARS }
        return run >= 3 || decorative * 2 >= s.length
    }

    private fun tidy(text: String): String {
        // Removes bracket pairs with only whitespace inside, then trims edge decorations, so "Show
        // -" becomes "Show".
        var s = if (text.hasBracket()) EMPTY_BRACKETS.replace(text, " ") else text
        s = TextFold.collapseWhitespace(s)
        s = s.trim { it.isWhitespace() || it in EDGE_TRIM }
        return TextFold.collapseWhitespace(s)
    }

    // endregion

    private companion object {
        private const val MAX_TITLE_LENGTH = 512
        private const val PRIOR_WEIGHT = 1.0

        /** Season words stripped from a series title before a trailing season number. */
        private val SEASON_WORDS = arrayOf("temporada", "staffel", "saison", "season", "temp", "t")

        private val PREFIX = Regex("^\\s*[\\[(|]?\\s*([A-Za-z]{2,5})\\s*(?:[\\])|]\\s*[:\\-]?|:|\\s-)\\s*")

        private val BRACKET = Regex("[\\[(]([^\\[\\]()]{1,40})[\\])]")

        private val TOKEN_SPLIT = Regex("[\\s/|,+]+")

        private val FREE_TAG = Regex(
            "(?<![\\p{L}\\p{N}])" +
                "(4K|UHD|2160[pP]|FHD|1080[pPiI]|HD|720[pP]|SD|576[pPiI]|480[pP]|" +
                "HEVC|[Hh]\\.?26[45]|[xX]26[45]|HDR10\\+?|HDR|50FPS|60FPS|VOSE|VOS|MULTI|DUAL)" +
                "(?![\\p{L}\\p{N}])",
        )

        /**
         * Needs whitespace before the dash and allows one space after it, so "Title - 1999" and
         * "Title –1999" match.
         */
        private val DASH_YEAR = Regex("\\s[-–—]\\s?((?:18|19|20)\\d{2})$")

        private val EXPLICIT_YEAR = Regex("[\\[(]\\s*((?:18|19|20)\\d{2})\\s*[\\])]")

        /** A bare trailing four-digit number. */
        private val TRAILING_NUMBER = Regex("(?:^|\\s)(\\d{4})$")

        /**
         * The opening and closing characters need not be the same pair, and whitespace inside is
         * allowed.
         */
        private val EMPTY_BRACKETS = Regex("[\\[(]\\s*[\\])]")

        private val EDGE_TRIM = setOf('-', '–', '—', ':', '|', '·', '•', '*', '★', '☆', '◉', '●', '#', '=', '~', '_', '.', ',', '/')

        private val SEPARATOR_CHARS = setOf('#', '=', '-', '*', '★', '☆', '◉', '●', '~', '_', '•', '|', '▬', '─', '━')

        /**
         * Season numbers take one or two digits and episodes one to four, so "S2023E01" is not an
         * episode marker. NxNN needs at least two episode digits, so "1x05" matches and "1x5" does
         * not.
         */
        private const val SE = "(?<s>\\d{1,2})"
        private const val EP = "(?<e>\\d{1,4})"

        /**
         * Episode patterns with the keyword each one needs to be worth
         * running: `mayMatch` is a necessary condition for `Regex.find` to
         * match (a precondition — same matches, fewer full scans).
         */
        private val EPISODE_PATTERNS = listOf(
            EpisodePattern(
                "SxxExx",
                Regex(
                    "(?<![\\p{L}\\p{N}])S\\s?$SE\\s?[\\.\\-_]?\\s?E\\s?$EP" +
                        "(?:\\s?-\\s?E?(?<e2>\\d{1,4}))?(?![\\p{L}\\p{N}])",
                    RegexOption.IGNORE_CASE,
                ),
                weight = 4.0,
                mayMatch = { letterThenNumber(it, 's', 'S') },
            ),
            EpisodePattern(
                "NxNN",
                Regex("(?<![\\p{L}\\p{N}])$SE[xX](?<e>\\d{2,4})(?![\\p{L}\\p{N}])"),
                weight = 3.0,
                mayMatch = { s -> (1 until s.length - 1).any { s[it] == 'x' || s[it] == 'X' } && (1 until s.length - 1).any { (s[it] == 'x' || s[it] == 'X') && s[it - 1] in '0'..'9' && s[it + 1] in '0'..'9' } },
            ),
            EpisodePattern(
                "words",
                Regex(
                    "(?<![\\p{L}\\p{N}])(?:temporada|season|saison|staffel|stagione|temp\\.?)" +
                        "\\s{0,3}$SE\\s{0,3}[\\-:,.]?\\s{0,3}" +
                        "(?:cap[iíIÍ]tulo|episodio|episode|[eéEÉ]pisode|folge|episodi|cap\\.?|ep\\.?)\\s{0,3}$EP(?![\\p{L}\\p{N}])",
                    RegexOption.IGNORE_CASE,
                ),
                weight = 4.0,
                mayMatch = { s ->
                    val lower = s.lowercase(Locale.ROOT)
                    "temp" in lower || "season" in lower || "saison" in lower || "staffel" in lower || "stagione" in lower
                },
            ),
            EpisodePattern(
                "TxEx",
                Regex("(?<![\\p{L}\\p{N}])T\\s?$SE\\s?E\\s?$EP(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE),
                weight = 3.0,
                mayMatch = { letterThenNumber(it, 't', 'T') },
            ),
        )

        /**
         * Shared by classifyUrl and hasVodUrl and compared against the lowercased extension.
         */
        private val VOD_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "m4v", "wmv", "webm", "mpg", "mpeg")

        /**
         * Lowercase single words checked by classifyGroup in the order series, movies, live.
         */
        private val SERIES_GROUP_WORDS = setOf("series", "serie", "seriale", "shows", "temporadas", "novelas", "telenovelas", "anime")
        private val MOVIE_GROUP_WORDS = setOf("movies", "movie", "peliculas", "pelicula", "cine", "films", "film", "filmes", "vod", "cinema")
        private val LIVE_GROUP_WORDS = setOf("live", "directo", "canales", "channels", "tv", "news", "noticias", "deportes", "sports", "kids", "infantil", "music", "musica", "documentales")
    }
}

/*
 * Character helpers for scanning titles: a whitespace test covering space and tab through carriage
 * return, whitespace skipping, a letter-or-number test, a check for a letter starting a word and
 * followed by a digit, and a compact set copy.
 */

const val TITLE_ANALYZER_VERSION = 5

internal fun Char.isRegexSpace(): Boolean = this == ' ' || this in '\t'..'\u000D'
/**
 * Returns the first index at or after from that is not whitespace, or length when only whitespace
 * remains.
 */
internal fun skipWs(s: String, from: Int): Int { var i = from; while (i < s.length && s[i].isRegexSpace()) i++; return i }
internal fun isAsciiLetter(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z'
internal fun isLetterOrNumber(c: Char): Boolean = c.isLetter() || when (c.category) {
    CharCategory.DECIMAL_DIGIT_NUMBER, CharCategory.LETTER_NUMBER, CharCategory.OTHER_NUMBER -> true
    else -> false
}
/** letra al inicio de palabra seguida de un dígito, directamente o tras un espacio */
internal fun letterThenNumber(s: String, lower: Char, upper: Char): Boolean {
    for (i in s.indices) {
        val c = s[i]
        if ((c != lower && c != upper)) continue
        // Only counts the letter at a word start, so with 'h' and 'H', "ah1" is skipped.
        if (i > 0 && isLetterOrNumber(s[i - 1])) continue
        val n1 = s.getOrNull(i + 1) ?: continue
        if (n1 in '0'..'9') return true
        // A single whitespace may separate the letter from the digit, so "H 264" matches.
        if (n1.isRegexSpace()) {
            val n2 = s.getOrNull(i + 2)
            if (n2 != null && n2 in '0'..'9') return true
        }
    }
    return false
}
/**
 * Picks the empty set, a one-element set, or a toSet copy, by size.
 */
internal fun Set<String>.compact(): Set<String> = when (size) { 0 -> emptySet(); 1 -> setOf(first()); else -> toSet() }
