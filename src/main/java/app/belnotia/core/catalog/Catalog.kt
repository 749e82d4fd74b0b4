/*
 * Holds channels, movies and series in named groups and offers each kind as one flat list, built
 * once on first read.
 */
package app.belnotia.core.catalog

/** The normalized content model: channel, movie and series groups. */
class Catalog(
    val channelGroups: List<Group<Channel>>,
    val movieGroups: List<Group<Movie>>,
    val seriesGroups: List<Group<Series>>,
) {
    /**
     * Only channels are re-sorted by number across groups; movies and series keep group order.
     */
    val channels: List<Channel> by lazy { channelGroups.flatMap { it.items }.sortedBy { it.number } }
    val movies: List<Movie> by lazy { movieGroups.flatMap { it.items } }
    val series: List<Series> by lazy { seriesGroups.flatMap { it.items } }

    companion object {
        val EMPTY = Catalog(emptyList(), emptyList(), emptyList())
    }
}
