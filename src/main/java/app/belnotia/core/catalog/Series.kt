/*
 * Models a series as ordered seasons of episodes, which both the episode count and the
 * next-episode lookup read in list order.
 */
package app.belnotia.core.catalog

/**
 * A complete series title with its nested [seasons]. [episodeCount] sums the
 * episodes of all seasons; [nextAfter] gives the episode that follows another.
 */
data class Series(
    val id: String,
    val title: String,
    val year: Int?,
    val group: String,
    val posterUrl: String?,
    val seasons: List<Season>,
    val language: String? = null,
    val sources: List<String> = emptyList(),
    val matchKey: String? = null,
) {
    val episodeCount: Int get() = seasons.sumOf { it.episodes.size }

    /**
     * The episode that follows [episodeId] across season boundaries, or null
     * when it is the last one (or the id is unknown).
     */
    fun nextAfter(episodeId: String): Episode? {
        // Flattening lets the last episode of one season be followed by the first episode of the
        // next.
        val ordered = seasons.flatMap { it.episodes }
        val idx = ordered.indexOfFirst { it.id == episodeId }
        // An unknown id gives -1 and so null, and the final episode gives null through getOrNull.
        return if (idx < 0) null else ordered.getOrNull(idx + 1)
    }
}
