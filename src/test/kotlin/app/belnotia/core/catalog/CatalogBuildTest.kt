/*
 * Checks that playlist entries become channels, movies and series along three paths:
 * CatalogBuilder.build over analyzed inputs, a streamed ListAssembly feeding a CatalogAccumulator
 * through a StreamingReconciler, and PanelRows feeding that same assembly. Entries get their
 * numbers from the shared counter n, and each input's id is "id" plus the entry's ordinal, so the
 * expected ids follow from the order in which entries are made.
 */
package app.belnotia.core.catalog

import app.belnotia.core.identity.IdentityFacts
import app.belnotia.core.identity.StreamingReconciler
import app.belnotia.core.normalize.CopyLanguage
import app.belnotia.core.normalize.TitleAnalyzer
import app.belnotia.core.normalize.TitleContext
import app.belnotia.core.normalize.VideoQuality
import app.belnotia.core.playlist.ListAssembly
import app.belnotia.core.playlist.PanelRows
import app.belnotia.core.playlist.RawEntry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CatalogBuildTest {

    private val analyzer = TitleAnalyzer(2024)
    /**
     * Shared by entry and by the reconciler in the panel rows test, so ids and numbers depend on
     * how many entries came before.
     */
    private var n = 0

    /**
     * The first argument takes n before the increment and the second takes it after. The first
     * entry of a test therefore gets 0 and 1, which is where "id0" and the number 1 in the Antena
     * 3 assertion come from.
     */
    private fun entry(title: String, url: String, group: String? = null, attrs: Map<String, String> = emptyMap(),
                      vlc: Map<String, String> = emptyMap()) =
        RawEntry(n++, n, url, title, null, attrs, group, vlc, emptyMap(), emptyList())

    /**
     * Runs the analyzer on title, group, url and tvgId, then pairs the entry and its analysis with
     * the identity facts derived from both.
     */
    private fun input(e: RawEntry): CatalogInput {
        val a = analyzer.analyze(TitleContext(e.title, e.groupTitle, e.url, e.tvgId))
        return CatalogInput("id${e.ordinal}", e, a, IdentityFacts.of(e, a))
    }

    @Test
    fun `builds channels, movies and series in memory`() {
        // Seven entries with ordinals 0 to 6. The one at ordinal 2 is a separator line and is
        // expected in no list. Ordinal 3 is the only movie, and ordinals 4 to 6 are episodes, the
        // last a second copy of S01E01.
        val inputs = listOf(
            entry("ES: Antena 3 HD", "http://h/live/u/p/3.ts", "Canales",
                mapOf("tvg-id" to "a3.es", "tvg-logo" to "http://l/a3.png", "catchup-days" to "3", "catchup-source" to " ?utc={utc} "),
                mapOf("http-user-agent" to "UA", "http-referrer" to "http://r/")),
            entry("", "http://h/live/u/p/4.ts", null),
            entry("##### CINE #####", "http://h/sep", "Cine"),
            entry("Matrix (1999) [Latino]", "http://h/movie/u/p/1.mkv", "Cine"),
            entry("Show S01E02", "http://h/series/u/p/12.mkv", "Series", mapOf("tvg-logo" to "http://l/show.png")),
            entry("Show S01E01", "http://h/series/u/p/11.mkv", "Series"),
            entry("Show S01E01", "http://h/series/u/p/11b.mkv", "Series"),
        ).map(::input)
        val c = CatalogBuilder.build(inputs)

        // The "ES: " prefix and the " HD" suffix leave the name and set the quality. The catch-up
        // source is trimmed, and the user agent and referrer come from the vlc options.
        val a3 = c.channels[0]
        assertEquals(Channel("id0", 1, "Antena 3", "Canales", "http://l/a3.png", "a3.es", VideoQuality.HD,
            "http://h/live/u/p/3.ts", "UA", "http://r/", 3, "?utc={utc}"), a3)
        // The untitled entry, whose second field is 2, is expected to be named "Canal 2". Its null
        // group becomes "".
        assertEquals("Canal 2", c.channels[1].name)
        assertEquals("", c.channels[1].group)
        assertEquals(listOf("Canales", ""), c.channelGroups.map { it.name })
        val m = c.movies.single()
        assertEquals(1999, m.year)
        assertEquals(CopyLanguage.LATAM, m.language)
        val s = c.series.single()
        assertEquals("Show", s.title)
        // The poster comes from S01E02 even though that entry is not first in episode order.
        assertEquals("http://l/show.png", s.posterUrl)
        assertEquals(listOf(1, 2), s.seasons.single().episodes.map { it.episode })
        // Episode 1 has one extra copy (id6), and episode 2 has none.
        assertEquals(listOf(1, 0), s.seasons.single().episodes.map { it.variantCount })
        // Next after episode 1 (id5) is episode 2 (id4). The last episode has no next.
        assertEquals("id4", s.nextAfter("id5")?.id)
        assertNull(s.nextAfter("id4"))
    }

    @Test
    fun `catch-up days and group logos`() {
        fun days(vararg a: Pair<String, String>) = CatalogBuilder.catchupDays(entry("x", "http://x", attrs = mapOf(*a)))
        // A "catchup-days" of 0 gives null even when a "catchup" mode is set. A padded "tvg-rec"
        // is trimmed to 7, and "append" alone gives one day.
        assertNull(days("catchup-days" to "0", "catchup" to "default"))
        assertEquals(7, days("tvg-rec" to " 7 "))
        assertEquals(1, days("catchup" to "append"))
        assertNull(days())

        // A logo shared by eight shows is a group logo, not a poster of any of them.
        val shows = (1..8).map { entry("Serie $it S01E01", "http://h/s$it.mkv", "S", mapOf("tvg-logo" to "http://l/group.png")) }
        val own = entry("Serie 9 S01E01", "http://h/s9.mkv", "S", mapOf("tvg-logo" to "http://l/nine.png"))
        val c = CatalogBuilder.build((shows + own).map(::input))
        assertEquals(List(8) { null } + "http://l/nine.png", c.series.map { it.posterUrl })
    }

    @Test
    fun `streamed assembly keeps ids across reloads`() {
        // Seeds the reconciler with the sidecar lines of the previous load, assembles three
        // entries, and resolves the pending ids against the previous lines only when the
        // reconciler asks for them.
        fun load(previous: String, films: String, ids: Iterator<String>): Pair<Catalog, String> {
            val rec = StreamingReconciler { ids.next() }
            rec.addPreviousLines(previous)
            val acc = CatalogAccumulator()
            val sidecar = StringBuilder()
            val la = ListAssembly(rec, acc) { sidecar.append(it).append('\n') }
            for (e in listOf(entry("News", "http://h/live/u/p/1.ts", "TV", mapOf("tvg-id" to "news")),
                    entry("Matrix (1999) [$films]", "http://h/movie/u/p/2.mkv", "Cine"),
                    entry("Show S01E01", "http://h/series/u/p/3.mkv", "Series"))) {
                val a = analyzer.analyze(TitleContext(e.title, e.groupTitle, e.url, e.tvgId))
                la.add(e, a, IdentityFacts.of(e, a))
            }
            assertEquals(listOf(3, 1, 1, 1), listOf(la.entries, la.channels, la.movies, la.series))
            if (rec.needsPrevious) {
                rec.resolveLines(previous)
                acc.rename(rec.finish())
            }
            return acc.catalog() to sidecar.toString()
        }
        // The first load has no previous lines, so ids come fresh from the "a" iterator: a1 for
        // the channel and a2 for the movie.
        val (first, lines) = load("", "HD", generateSequence(1) { it + 1 }.map { "a$it" }.iterator())
        // The second load changes only the movie's bracket tag. Each title must keep its id from
        // the first load, and no "b" id may appear, while the quality follows the new tag.
        val (second, _) = load(lines, "FHD", generateSequence(1) { it + 1 }.map { "b$it" }.iterator())
        assertEquals(listOf("a1", "a2"), (first.channels + first.movies).map { if (it is Channel) it.id else (it as Movie).id })
        assertEquals(first.channels.map { it.id }, second.channels.map { it.id })
        assertEquals(first.movies.map { it.id }, second.movies.map { it.id })
        assertEquals(VideoQuality.FHD, second.movies.single().quality)
        assertEquals(first.series.single().seasons[0].episodes[0].id, second.series.single().seasons[0].episodes[0].id)
    }

    @Test
    fun `panel rows feed the same assembly`() {
        val acc = CatalogAccumulator()
        val rows = PanelRows(analyzer, ListAssembly(StreamingReconciler { "r${n++}" }, acc) {})
        // The film flag makes this a movie even though its title carries an episode code. The
        // expected title drops the year in brackets.
        rows.item("Show S02E03 (2019)", "Cine", null, null, "http://h/movie/u/p/5.mkv", film = true)
        rows.item("Canal 1", "TV", "http://l/1.png", "c1", "http://h/live/u/p/6.ts")
        // Both show rows merge into one series with their sources in order. The expected poster is
        // null even though the second row has a logo, and the series has no seasons.
        rows.show("Breaking Bad", "Series", "", "src1")
        rows.show("Breaking Bad", "Series", "http://l/bb.png", "src2")
        val c = acc.catalog()
        assertEquals("Show S02E03", c.movies.single().title)
        assertEquals("http://l/1.png", c.channels.single().logoUrl)
        assertEquals("c1", c.channels.single().tvgId)
        val s = c.series.single()
        assertEquals(listOf("src1", "src2"), s.sources)
        assertNull(s.posterUrl)
        assertTrue(s.seasons.isEmpty())
    }
}
