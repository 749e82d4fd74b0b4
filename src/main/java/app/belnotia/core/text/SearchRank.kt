/*
 * Search terms and candidate keys are both folded by TextFold.matchKey, so they compare token for
 * token. tokens splits the query; matches filters candidates; rank sorts the survivors into tiers
 * 0 to 3, lower first. Call rank only after matches has returned true, because rank never rejects
 * a key.
 */
package app.belnotia.core.text

/**
 * Ranking primitive for as-you-type search: a straightforward filter-plus-rank pass over
 * match keys produced by [TextFold.matchKey].
 */
object SearchRank {

    const val PER_KIND: Int = 30

    /**
     * Splits [query] into its match-key tokens: the query is folded exactly the same way as
     * the haystack it gets compared against, and empty tokens are dropped.
     */
    fun tokens(query: String): List<String> =
        TextFold.matchKey(query).split(' ').filter { it.isNotEmpty() }

    /**
     * A match key (already passed through [TextFold.matchKey], space-separated tokens)
     * matches the query when every query token is a prefix of some key token: "rob" matches
     * Robert and Robin but not Gilbert. No tokens never match.
     */
    fun matches(key: String, tokens: List<String>): Boolean {
        if (tokens.isEmpty()) return false
        val words = key.split(' ')
        return tokens.all { token -> words.any { it.startsWith(token) } }
    }

    /**
     * Ranking tier for a key that already matches: the key equals the query or starts with it
     * as whole words (0), starts with the query (1), every token is a whole word of the
     * key (2), prefix-only match (3).
     */
    fun rank(key: String, tokens: List<String>): Int {
        // Joining with single spaces rebuilds the folded query exactly, since matchKey already
        // collapsed separators: "Rob  Ro" gives "rob ro".
        val typed = tokens.joinToString(" ")
        return when {
            // The trailing space demands a word boundary: typed "rob" puts "rob roy" in tier 0 but
            // leaves "robert" for tier 1.
            key == typed || key.startsWith("$typed ") -> 0
            key.startsWith(typed) -> 1
            // Word order is ignored here, so query "roy rob" against "rob roy" lands in tier 2.
            tokens.all { it in key.split(' ') } -> 2
            else -> 3
        }
    }
}
