/*
 * Compares a series' listed episodes against a stored season+episode key to find new ones, and
 * works out which series a user follows. latest gives the key worth storing, and newSince later
 * returns only episodes whose key exceeds it. followed never returns an id missing from the series
 * passed in.
 */
package app.belnotia.core.catalog

object NewEpisodes {

    /** A sortable number for a season+episode: S2E10 > S2E9 > S1E12. */
    fun key(e: Episode): Int = e.season * 10_000 + e.episode

    /** The highest season+episode key currently listed for a series, or null if empty. */
    fun latest(s: Series): Int? = s.seasons.flatMap { it.episodes }.maxOfOrNull { key(it) }

    /**
     * The episodes listed AFTER the given season+episode key, oldest first.
     */
    fun newSince(s: Series, seenKey: Int): List<Episode> =
        s.seasons.flatMap { it.episodes }
            .filter { key(it) > seenKey }
            .sortedBy { key(it) }

    /**
     * The ids of the series the user FOLLOWS: those among [series] that the user has favourited,
     * OR that own an episode the user has already seen.
     */
    fun followed(
        series: Collection<Series>,
        favorites: Set<String>,
        watchedEpisodes: Collection<String>,
        /** Maps an episodeId the user has seen to its seriesId, when known locally. */
        episodeSeries: (String) -> String?,
    ): Set<String> {
        // Favourites and watched-episode series absent from [series] are dropped by checking
        // against this set.
        val ids = series.mapTo(HashSet()) { it.id }
        // Building a set means a series that is both favourited and watched appears once.
        return buildSet {
            // Favourites always followed.
            favorites.filterTo(this) { it in ids }
            // A series followed because the user has already seen one of its episodes.
            watchedEpisodes.mapNotNullTo(this) { epId -> episodeSeries(epId)?.takeIf { it in ids } }
        }
    }
}
