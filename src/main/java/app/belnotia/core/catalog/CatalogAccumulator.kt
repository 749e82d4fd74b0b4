/*
 * Collects sink callbacks into mutable lists and then copies them into a Catalog. Shows are
 * addressed by their position in shows, so show must run before any episode, showDetails,
 * showSource or variant call that names that position. Groups keep the order in which they were
 * first seen.
 */
package app.belnotia.core.catalog

/**
 * The [CatalogSink] that builds an in-memory [Catalog]. Everything funnels into it, and [catalog]
 * assembles the result. Episodes are kept in emission order via an index, and variants bump a
 * per-episode counter.
 */
class CatalogAccumulator : CatalogSink {

    private class Show(
        val id: String,
        val title: String,
        val year: Int?,
        val group: String,
        var poster: String?,
        var language: String?,
        val matchKey: String?,
    ) {
        val sources = ArrayList<String>()
        val episodes = ArrayList<Episode>()
        /**
         * For season 2, episode 5 the key is 200011. Keys stay distinct only while episode numbers
         * lie between 0 and 100002.
         */
        val at = HashMap<Int, Int>() // season*100003+episode -> index in episodes
    }

    private val channelGroups = LinkedHashMap<String, MutableList<Channel>>()
    private val movieGroups = LinkedHashMap<String, MutableList<Movie>>()
    private val shows = ArrayList<Show>()

    /** Total channels, movies and episodes emitted so far. */
    var size: Int = 0
        /**
         * Shows and variants do not add to this count.
         */
        private set

    override fun channel(channel: Channel) {
        channelGroups.getOrPut(channel.group) { ArrayList() }.add(channel)
        size++
    }

    override fun movie(movie: Movie) {
        movieGroups.getOrPut(movie.group) { ArrayList() }.add(movie)
        size++
    }

    override fun show(
        index: Int, id: String, title: String, year: Int?, group: String,
        poster: String?, language: String?, matchKey: String?,
    ) {
        // The index argument is not read; an empty match key is stored as null.
        shows.add(Show(id, title, year, group, poster, language, matchKey?.ifEmpty { null }))
    }

    override fun showDetails(index: Int, poster: String?, language: String?) {
        shows[index].poster = poster
        shows[index].language = language
    }

    override fun episode(show: Int, episode: Episode) {
        val s = shows[show]
        // A repeated season and episode pair adds a second entry, and the key then points at the
        // newer one.
        s.at[episode.season * EPISODE_SPAN + episode.episode] = s.episodes.size
        s.episodes.add(episode)
        size++
    }

    override fun showSource(index: Int, source: String) {
        shows[index].sources.add(source)
    }

    override fun variant(show: Int, season: Int, episode: Int) {
        val s = shows[show]
        // A variant for an episode that has not been emitted is dropped.
        val i = s.at[season * EPISODE_SPAN + episode] ?: return
        // The count moves from, say, 0 to 1 by storing a copy in place of the old episode.
        val old = s.episodes[i]; s.episodes[i] = old.copy(variantCount = old.variantCount + 1)
    }

    /** Swap row ids to their replacements in [fresh]. Content is otherwise unchanged. */
    fun rename(fresh: Map<String, String>) {
        if (fresh.isEmpty()) return
        // Ids not found in fresh stay as they are. Show ids are never renamed.
        channelGroups.values.forEach { all -> for (i in all.indices) fresh[all[i].id]?.let { all[i] = all[i].copy(id = it) } }
        movieGroups.values.forEach { all -> for (i in all.indices) fresh[all[i].id]?.let { all[i] = all[i].copy(id = it) } }
        shows.forEach { s -> for (i in s.episodes.indices) fresh[s.episodes[i].id]?.let { s.episodes[i] = s.episodes[i].copy(id = it) } }
    }

    /** Assemble the [Catalog]. Seasons and episodes are sorted by number here. */
    fun catalog(): Catalog {
        val seriesByGroup = LinkedHashMap<String, MutableList<Series>>()
        for (s in shows) {
            // sortedBy is stable, so episodes that share a number keep their emission order within
            // the season.
            val seasons = s.episodes.groupBy { it.season }.entries
                .sortedBy { it.key }
                .map { (n, eps) -> Season(n, eps.sortedBy { it.episode }) }
            seriesByGroup.getOrPut(s.group) { ArrayList() }.add(
                Series(s.id, s.title, s.year, s.group, s.poster, seasons, s.language, s.sources.toList(), s.matchKey)
            )
        }
        // toList snapshots each group, so later sink calls leave the returned Catalog unchanged.
        return Catalog(
            channelGroups = channelGroups.map { (g, all) -> Group(g, all.toList()) },
            movieGroups = movieGroups.map { (g, all) -> Group(g, all.toList()) },
            seriesGroups = seriesByGroup.map { (g, all) -> Group(g, all) },
        )
    }
}
