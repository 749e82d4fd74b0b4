/*
 * Builds an ordered list of catalog queries without repeats from one raw MetadataQuery. of first
 * cleans the title: it removes bracketed tags and a leading service tag, and cuts a trailing dash
 * year, which becomes the year when none was given. It then adds the text outside and inside a
 * trailing parenthesis, and, for series, each candidate with its season number stripped. cleans
 * calls of and reports whether that changed anything.
 */
package app.belnotia.core.metadata

import app.belnotia.core.text.TextFold

/** Turns the name a file seems to carry into the names that could find the work in a catalog. */
object SearchTitles {

    /** Timestamp in epoch milliseconds. */
    const val SINCE = 1_794_355_200_000L

    /**
     * Most likely first: the cleaned name, then the parts outside and inside a
     * trailing parenthesis, then, for series, the name without a trailing season number.
     */
    fun of(query: MetadataQuery): List<MetadataQuery> {
        var year = query.year
        var title = query.title
        // Brackets become a space rather than nothing, so the words on either side don't join;
        // tidy collapses the extra spaces later.
        title = BRACKETS.replace(title, " ")
        title = SERVICE.replace(title, "")
        val dash = DASH_YEAR.find(title)
        if (dash != null) {
            // A year already given wins over one read from the title, but the dash part is cut
            // either way, e.g. "Show - 2019" with no year becomes "Show" with 2019.
            if (year == null) year = dash.groupValues[1].toInt()
            title = title.substring(0, dash.range.first)
        }
        title = title.tidy()
        // If cleaning empties the title, the original query stands unchanged.
        val clean = if (title.isEmpty()) query else MetadataQuery(query.type, title, year)

        // Insertion order is the likelihood order, and because MetadataQuery is a data class,
        // equal candidates are kept only once.
        val out = linkedSetOf(clean)
        PAREN.matchEntire(clean.title)?.let { m ->
            val outside = m.groupValues[1].tidy()
            val inside = m.groupValues[2].tidy()
            if (outside.isNotEmpty()) out += MetadataQuery(query.type, outside, clean.year)
            // The inside text must contain a letter and must not fold to a tag in NOT_A_TITLE, so
            // "(2010)" and "(latino)" are never tried as titles.
            if (inside.any(Char::isLetter) && TextFold.matchKey(inside) !in NOT_A_TITLE) {
                out += MetadataQuery(query.type, inside, clean.year)
            }
        }
        // A trailing season number (1-30) is also tried stripped off, after the whole name.
        if (query.type == MediaType.SERIES) {
            // Loops over a snapshot because out grows inside the loop; the stripped names added
            // here are not stripped again.
            for (s in out.toList()) {
                val m = SEASON.find(s.title) ?: continue
                val season = m.groupValues[1].toInt()
                val show = s.title.substring(0, m.range.first).tidy()
                // E.g. "Dark 2" also adds "Dark", while "Show 45" matches the pattern but is kept
                // whole because 45 is outside 1..30.
                if (season in 1..30 && show.any(Char::isLetter)) {
                    out += MetadataQuery(query.type, show, clean.year)
                }
            }
        }
        return out.toList()
    }

    /** Whether cleaning yields anything other than the query as given. */
    fun cleans(query: MetadataQuery): Boolean {
        val titles = of(query)
        // of always returns at least the cleaned query, so titles[0] exists; an extra entry or a
        // changed first entry means cleaning did something.
        return titles.size > 1 || titles[0] != query
    }

    /**
     * After whitespace is collapsed, this also strips leading and trailing dashes, bars and colons
     * that are left over when parts are cut.
     */
    private fun String.tidy(): String =
        replace(SPACES, " ").trim().trim('-', '–', '—', '|', ':', ' ')

    private val BRACKETS = Regex("""\[[^\[\]]*\]""")

    /** A leading two- or three-letter uppercase service tag followed by "|". */
    private val SERVICE = Regex("""^\s*[A-Z]{2,3}\s*\|\s*""")

    private val DASH_YEAR = Regex("""\s+[-–—]\s*((?:19|20)\d{2})\s*$""")
    private val PAREN = Regex("""^(.+?)\s*\(([^()]+)\)$""")

    private val SEASON = Regex("""\s(\d{1,2})$""")

    private val SPACES = Regex("""\s+""")

    /** What folders carry in parentheses but no work is called: kinds of video, versions, qualities and languages. */
    private val NOT_A_TITLE = setOf(
        "serie de tv", "serie tv", "tv series", "serie", "series", "miniserie", "tv",
        "pelicula", "movie", "film",
        "extended", "version extendida", "extended cut", "directors cut", "sin censura", "uncut",
        "remastered", "remasterizada", "4k", "hd", "fhd", "uhd",
        "vose", "vos", "castellano", "latino", "dual", "subtitulada", "doblada",
    )
}
