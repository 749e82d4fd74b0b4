/*
 * Feeds home videos through HomeRows into a ListAssembly with a recording CatalogSink. It checks
 * which videos become movies and which become show episodes, and how identity keys are built from
 * the source id and the video key. It also checks how TrackLanguage reads language, forced and SDH
 * flags and a leftover name from subtitle tags.
 */
package app.belnotia.core.home

import app.belnotia.core.catalog.CatalogSink
import app.belnotia.core.catalog.Channel
import app.belnotia.core.catalog.Episode
import app.belnotia.core.catalog.Movie
import app.belnotia.core.identity.StreamingReconciler
import app.belnotia.core.normalize.TitleAnalyzer
import app.belnotia.core.playlist.ListAssembly
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HomeRowsTest {
    /**
     * Only movies, "title|group" of each show and episodes are recorded. The other callbacks are
     * ignored.
     */
    private class Sink : CatalogSink {
        val movies = ArrayList<Movie>()
        val shows = ArrayList<String>()
        val episodes = ArrayList<Pair<Int, Episode>>()
        override fun channel(channel: Channel) = Unit
        override fun movie(movie: Movie) { movies.add(movie) }
        override fun show(index: Int, id: String, title: String, year: Int?, group: String, poster: String?, language: String?, matchKey: String?) {
            shows.add("$title|$group")
        }
        override fun showDetails(index: Int, poster: String?, language: String?) = Unit
        override fun showSource(index: Int, source: String) = Unit
        override fun episode(show: Int, episode: Episode) { episodes.add(show to episode) }
        override fun variant(show: Int, season: Int, episode: Int) = Unit
    }

    /**
     * Each video lasts 5400 seconds and gets a poster url derived from its key.
     */
    private fun video(key: String, title: String, group: String, url: String = "smb://pc/s/$key") =
        HomeVideo(key, title, group, url, 5400, emptyList(), null, emptyList(), poster = "smb://pc/s/$key.jpg")

    private fun rows(udn: String, vararg videos: HomeVideo): Pair<Sink, List<String>> {
        val sink = Sink()
        val lines = ArrayList<String>()
        var n = 0
        // The reconciler hands out "id0", "id1" and so on from a counter. Each emitted line is
        // collected so the test can look for identity keys in it.
        val assembly = ListAssembly(StreamingReconciler { "id${n++}" }, sink) { lines.add(it) }
        val rows = HomeRows(TitleAnalyzer(2025), assembly, udn, "Casa")
        videos.forEach(rows::video)
        return sink to lines
    }

    @Test
    fun homeVideosBecomeMoviesAndEpisodes() {
        val (sink, lines) = rows("smb:pc",
            video("m", "Heat (1995)", "Pelis"),
            video("e1", "Show S01E01 - Pilot", "Drama"),
            video("e2", "Show S01E02", "Drama"),
        )
        val movie = sink.movies.single()
        // The movie's group is the source name "Casa", not the video's own group "Pelis".
        assertEquals("Casa", movie.group)
        assertEquals(1995, movie.year)
        assertEquals("smb://pc/s/m.jpg", movie.posterUrl)
        // Both episodes share one show, and "Show S01E02" parses even without an episode title.
        assertEquals(1, sink.shows.size)
        assertEquals(listOf(1 to 1, 1 to 2), sink.episodes.map { it.second.season to it.second.episode })
        // The identity key is the source prefix and the video key, not the url.
        assertTrue(lines[0].contains("smb:pc/m"), lines[0])
        // A "uuid:" udn becomes a "dlna:" prefix followed by the rest of the udn.
        val (_, dlna) = rows("uuid:abc", video("k", "Film", "Cine"))
        assertTrue(dlna[0].contains("dlna:abc/k"), dlna[0])
    }

    @Test
    fun trackLanguageLabels() {
        // r packs language, forced, sdh and name so each case fits on one line.
        fun r(tag: String) = TrackLanguage.read(tag).let { listOf(it.language, it.forced, it.sdh, it.name) }
        assertEquals(listOf("es", true, false, null), r("Spanish.Forced"))
        assertEquals(listOf("en", false, true, null), r("English SDH"))
        // ".hi" sets the SDH flag after a language, while a bare "hi" is read as a language code.
        assertEquals(listOf("en", false, true, null), r("en.hi"))
        assertEquals(listOf("hi", false, false, null), r("hi"))
        assertEquals(listOf("zh-TW", false, false, null), r("Chinese Traditional"))
        // The word Commentary and the trailing number do not block the language. A tag with no
        // language keeps its cleaned text as the name.
        assertEquals(listOf("en", false, false, null), r("Commentary English 2"))
        assertEquals(listOf(null, false, false, "Commentary"), r("_Commentary_"))
        // An empty tag sets no flags, and ".." leaves no name.
        assertFalse(TrackLanguage.read("").forced)
        assertNull(TrackLanguage.read("..").name)
    }
}
