/*
 * Reads a tab-separated licence index into LicenceComponent entries and turns notice texts into
 * display blocks. Each text is normalised, then split at blank lines into paragraphs. Each
 * paragraph is cut into chunks of BLOCK_LINES lines, and reflow joins hard-wrapped lines inside
 * each chunk. Joins therefore never cross a chunk or paragraph boundary. The object holds no
 * state, so calls can come in any order.
 */
package app.belnotia.core.settings

/**
 * Parses the third-party licences index and splits notice texts into blocks.
 */
object ThirdPartyLicences {
    const val INDEX = "index.tsv"

    /** Lines per block. */
    const val BLOCK_LINES = 12

    /** The shortest trimmed line that can be treated as hard-wrapped. */
    private const val WRAPPED = 50

    /** A separator rule of '-', '=', '_' or '*' characters, not prose. */
    private val RULE = Regex("[-=_*]{4,}")

    /**
     * A line that starts with a bullet or an item marker rather than continuing
     * a sentence; such a line is never joined onto the one before it.
     */
    private val ITEM = Regex("^([-*•]|\\(?[0-9a-zA-Z]{1,3}[.)])\\s")

    /**
     * Joins each line onto the previous output line when the previous one
     * looks hard-wrapped; every other line is kept as it is.
     */
    internal fun reflow(lines: List<String>): List<String> {
        val out = ArrayList<String>(lines.size)
        var previous: String? = null
        for (line in lines) {
            val p = previous
            if (p != null && wraps(p, line)) {
                // The new line is joined onto p, the accumulated output line, so a run of wrapped
                // lines merges into one.
                out[out.lastIndex] = "$p ${line.trimStart()}"
            } else {
                out += line
            }
            // Tracking the output line means the length and word tests apply to the joined text so
            // far.
            previous = out.last()
        }
        return out
    }

    private fun indent(s: String): Int = s.length - s.trimStart().length

    /** Counts the non-empty space-separated words. */
    private fun words(s: String): Int = s.split(' ').count { it.isNotEmpty() }

    /**
     * A join needs equal indentation and a previous line of at least 50 trimmed characters with
     * more than two words that does not end in a colon. Neither line may be a rule, and the new
     * line must not be an item. For example, a 60-character sentence followed by "and more text"
     * at the same indent is joined.
     */
    private fun wraps(prev: String, line: String): Boolean {
        val p = prev.trim()
        val l = line.trim()
        return indent(prev) == indent(line) && p.length >= WRAPPED &&
            !p.endsWith(':') &&
            !RULE.containsMatchIn(p) && !RULE.containsMatchIn(l) &&
            !ITEM.containsMatchIn(l) &&
            words(p) > 2
    }

    /** The version, or the modules text when there is none, then the licence. */
    fun detail(c: LicenceComponent, modulesText: (Int) -> String): String =
        (c.version ?: modulesText(c.modules)) + " · " + c.licence

    /**
     * Blank and '#' lines are skipped, and fields after the sixth are ignored.
     */
    fun parseIndex(tsv: String): List<LicenceComponent> = tsv.lineSequence().mapNotNull { raw ->
        if (raw.isBlank() || raw.startsWith("#")) return@mapNotNull null
        val f = raw.trimEnd('\r').split('\t')
        if (f.size < 6 || f[0].isEmpty() || f[1].isEmpty()) return@mapNotNull null
        // Only plain relative paths are kept; absolute paths and ones with ".." are dropped.
        val files = f[5].split(' ')
            .filter { it.isNotEmpty() && !it.startsWith("/") && !it.contains("..") }
        if (files.isEmpty()) return@mapNotNull null
        // An empty third field becomes null, and a non-integer fourth field falls back to 1.
        LicenceComponent(
            f[0],
            f[1],
            f[2].takeIf { it.isNotEmpty() },
            f[3].toIntOrNull() ?: 1,
            f[4],
            files,
        )
    }.toList()

    /**
     * Splits notice texts into blocks by paragraph; a paragraph longer than
     * [BLOCK_LINES] lines is cut into several blocks.
     */
    fun blocks(texts: List<String>): List<LicenceBlock> {
        val out = ArrayList<LicenceBlock>()
        texts.forEachIndexed { fileIndex, text ->
            var firstOfFile = true
            val paragraph = ArrayList<String>()
            fun flush() {
                if (paragraph.isEmpty()) return
                // A 30-line paragraph yields blocks of 12, 12 and 6 lines, and only the first of
                // them is marked as starting a paragraph.
                paragraph.chunked(BLOCK_LINES).forEachIndexed { i, chunk ->
                    out += LicenceBlock(
                        reflow(chunk).joinToString("\n"),
                        i == 0,
                        // Only the first block of every file after the first gets a gap.
                        firstOfFile && fileIndex > 0 && i == 0,
                    )
                    firstOfFile = false
                }
                paragraph.clear()
            }
            // Line endings and tabs are normalised up front.
            val unified = text
                .replace("\r\n", "\n").replace('\r', '\n')
                .replace("\t", "    ")
            // Trimming turns whitespace-only lines into paragraph breaks, and repeated blank lines
            // only flush an empty paragraph.
            for (line in unified.split('\n').map { it.trimEnd() }) {
                if (line.isEmpty()) flush() else paragraph += line
            }
            // This emits a final paragraph that has no trailing blank line.
            flush()
        }
        // An empty list of texts gives an empty result.
        return out
    }
}
