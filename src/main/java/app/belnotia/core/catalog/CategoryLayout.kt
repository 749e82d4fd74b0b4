/*
 * Applies the user's saved per-feed category order and hidden set to a Catalog. arrange splits the
 * catalog into its three group lists and passes each through ordered, which ranks names by their
 * saved position; hidden names are dropped afterwards. names runs the same ordering on plain
 * strings and hides nothing.
 */
package app.belnotia.core.catalog

/**
 * The user's ordering and hiding of categories, per feed.
 *
 * The order is remembered by category *name* and re-applied to whatever the feed delivers:
 * groups the user placed come first in their saved order, any other groups follow in feed order.
 *
 * When empty, [arrange] returns the catalog unchanged.
 *
 * @param order per feed ([LIVE], [MOVIES], [SERIES]) the category names, first to last.
 * @param hidden per feed, the category names to leave out.
 */
public data class CategoryLayout(
    public val order: Map<String, List<String>> = emptyMap(),
    public val hidden: Map<String, Set<String>> = emptyMap(),
) {
    /**
     * Map entries holding empty lists or sets still count as empty, so a layout whose feeds were
     * all cleared returns catalogs unchanged.
     */
    public fun isEmpty(): Boolean = order.values.all { it.isEmpty() } && hidden.values.all { it.isEmpty() }

    public fun arrange(catalog: Catalog): Catalog =
        if (isEmpty()) {
            catalog
        } else {
            Catalog(
                arrange(catalog.channelGroups, LIVE),
                arrange(catalog.movieGroups, MOVIES),
                arrange(catalog.seriesGroups, SERIES),
            )
        }

    /** The groups of one feed in the user's order, with the user's hidden groups left out. */
    public fun <T> arrange(
        groups: List<Group<T>>,
        kind: String,
    ): List<Group<T>> {
        val hide = hidden[kind].orEmpty()
        // Hiding runs after ordering, and a feed kind missing from hidden hides nothing.
        return ordered(groups, kind) { it.name }.filter { it.name !in hide }
    }

    /** Category names in the user's order, for the picker behind the strip. */
    public fun names(
        names: List<String>,
        kind: String,
    ): List<String> = ordered(names, kind) { it }

    /**
     * Example: saved order [B, A] and feed [A, C, B] rank B as 0 and A as 1, so placed is [B, A]
     * and C follows, giving [B, A, C].
     */
    private fun <T> ordered(
        items: List<T>,
        kind: String,
        name: (T) -> String,
    ): List<T> {
        val order = this.order[kind].orEmpty()
        if (order.isEmpty()) return items
        // A name listed twice keeps its first position.
        val rank = HashMap<String, Int>(order.size * 2).apply {
            order.forEachIndexed { index, n -> if (n !in this) put(n, index) }
        }
        // Unknown names sort last: they do not jump ahead of the user's groups just because the
        // feed named an unfamiliar category first.
        val placed = items.filter { name(it) in rank }.sortedBy { rank.getValue(name(it)) }
        // sortedBy is stable, so feed groups sharing a name keep their feed order among
        // themselves.
        return placed + items.filter { name(it) !in rank }
    }

    /**
     * These keys index both maps; arrange(Catalog) looks up channel, movie and series groups under
     * them.
     */
    public companion object {
        public const val LIVE: String = "live"
        public const val MOVIES: String = "movies"
        public const val SERIES: String = "series"
    }
}
