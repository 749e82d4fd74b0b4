/*
 * Tests M3uParser, which reads extended M3U text into RawEntry values and a report of issues,
 * either in one call or chunk by chunk with a callback per entry and finish returning the report.
 * It also covers entry compaction with a string pool, the Xtream account status, import failure
 * mapping, retry delays and the import progress meter.
 */
package app.belnotia.core.playlist

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PlaylistTest {

    /**
     * A byte order mark and CRLF endings that turn into LF midway; one header with two EPG URLs,
     * option, property and unknown lines, a relative URL, a file: URL, a URL with no #EXTINF
     * before it and a last #EXTINF with no URL.
     */
    private val text = "\uFEFF#EXTM3U url-tvg=\"http://g.example/a.xml,http://g.example/b.xml\" tvg-url=\"http://g.example/a.xml\"\r\n" +
        "#EXTINF:-1 tvg-id=\"news.es\" tvg-logo=\"http://l/n.png\" group-title=\"Noticias\",Canal News HD\r\n" +
        "#EXTVLCOPT:http-user-agent=Agent/1\r\n" +
        "#KODIPROP:inputstream=adaptive\r\n" +
        "#EXTX-CUSTOM:1\r\n" +
        "http://s.example/live/u/p/1.ts\r\n" +
        "#EXTINF:5400,Película (2020)\n" +
        "#EXTGRP:Cine\n" +
        "movie.mp4\n" +
        "#EXTINF:-1,Bad scheme\n" +
        "file:///etc/passwd\n" +
        "http://s.example/orphan.ts\n" +
        "#EXTINF:-1,Dangling\n"

    @Test
    fun `parses a playlist whole with its report`() {
        // baseUrl lets "movie.mp4" resolve against the list's directory.
        val (entries, report) = M3uParser.parse(text, baseUrl = "http://s.example/lists/get.m3u")
        // Three entries: the file: URL and the dangling #EXTINF become issues, not entries.
        assertEquals(3, entries.size)
        val news = entries[0]
        assertEquals(0, news.ordinal)
        assertEquals("Canal News HD", news.title)
        assertEquals("news.es", news.tvgId)
        assertEquals("Noticias", news.groupTitle)
        assertEquals("Agent/1", news.vlcOptions["http-user-agent"])
        assertEquals("adaptive", news.kodiProperties["inputstream"])
        assertEquals(listOf("#EXTX-CUSTOM:1"), news.extraDirectives)
        val film = entries[1]
        assertEquals("http://s.example/lists/movie.mp4", film.url)
        assertEquals(5400.0, film.durationSeconds)
        // #EXTGRP supplies the group when the #EXTINF has no group-title.
        assertEquals("Cine", film.groupTitle)
        assertEquals("http://s.example/orphan.ts", entries[2].url)
        // a.xml appears once, although both url-tvg and tvg-url name it.
        assertEquals(listOf("http://g.example/a.xml", "http://g.example/b.xml"), report.header?.epgUrls)
        assertEquals(3, report.entryCount)
        assertEquals(1, report.count(IssueKind.DISALLOWED_SCHEME))
        assertEquals(1, report.count(IssueKind.URL_WITHOUT_INFO))
        assertEquals(1, report.count(IssueKind.INFO_WITHOUT_URL))
        assertEquals(0, report.count(IssueKind.MISSING_HEADER))
        // The URL is redacted in string output.
        assertFalse("/u/p/" in news.toString())
    }

    @Test
    fun `streamed in odd chunks gives the same entries`() {
        val whole = M3uParser.parse(text, baseUrl = "http://s.example/lists/get.m3u").first
        val got = ArrayList<RawEntry>()
        val parser = M3uParser("http://s.example/lists/get.m3u") { got.add(it) }
        // Chunk sizes cycle through 1 to 7 and alternate between feedText and feed, so lines and
        // CRLF pairs split at many points.
        var i = 0
        var n = 1
        while (i < text.length) {
            val end = minOf(text.length, i + n)
            if (n % 2 == 0) parser.feedText(text.substring(i, end)) else parser.feed(text.subSequence(i, end))
            i = end; n = n % 7 + 1
        }
        val report = parser.finish()
        // Every streamed entry equals the one from the whole parse, in the same order.
        assertEquals(whole, got)
        assertEquals(3, report.entryCount)
    }

    @Test
    fun `limits become issues, never exceptions`() {
        val limits = ParserLimits(maxLineLength = 40, maxEntries = 1)
        // The first #EXTINF is 71 characters, over the 40 limit.
        val input = "#EXTINF:-1," + "x".repeat(60) + "\nhttp://a/1\n#EXTINF:-1,b\nhttp://a/2\n#EXTINF:-1,c\nhttp://a/3\n"
        val (entries, report) = M3uParser.parse(input, limits = limits)
        // The overlong #EXTINF is dropped, so the first URL comes without info and fills the limit.
        assertEquals(listOf("http://a/1"), entries.map { it.url })
        // The input has no #EXTM3U line.
        assertEquals(1, report.count(IssueKind.MISSING_HEADER))
        assertEquals(1, report.count(IssueKind.LINE_TOO_LONG))
        // One ENTRY_LIMIT_REACHED issue, although two more entries follow.
        assertEquals(1, report.count(IssueKind.ENTRY_LIMIT_REACHED))
    }

    @Test
    fun `compact keeps the retained attributes and pools repeated strings`() {
        val pool = HashMap<String, String>()
        // String(charArrayOf(...)) makes a new String each call, so the assertSame checks below
        // prove the pool and not constant sharing.
        fun entry() = RawEntry(0, 1, "http://a/1", "t", null,
            mapOf("tvg-id" to "x", "group-title" to "G", "tvg-logo" to String(charArrayOf('l')), "tvg-chno" to "4"),
            String(charArrayOf('G')), emptyMap(), emptyMap(), emptyList())
        val a = entry().compact(pool)
        val b = entry().compact(pool)
        // Only tvg-id and tvg-logo stay in attributes; group-title and tvg-chno are dropped.
        assertEquals(mapOf("tvg-id" to "x", "tvg-logo" to "l"), a.attributes)
        assertSame(a.groupTitle, b.groupTitle)
        assertSame(a.attributes["tvg-logo"], b.attributes["tvg-logo"])
        // A null group stays null rather than entering the pool.
        assertNull(entry().copy(groupTitle = null).compact(pool).groupTitle)
    }

    @Test
    fun `xtream account status`() {
        val now = 1_700_000_000_000L
        // Expiry 1,700,129,600 s is 129,600,000 ms after now, a day and a half, which daysLeft
        // counts as 1.
        val acc = XtreamAccount.of("Active", "1700129600", "2", "2", "0")!!
        assertFalse(acc.expired(now))
        assertEquals(1, acc.daysLeft(now))
        assertFalse(acc.hasFreeConnection)
        // A Disabled status is expired with no date; a date one second before now expires even
        // with no status.
        assertTrue(XtreamAccount.of("Disabled", null, null, null, null)!!.expired(now))
        assertTrue(XtreamAccount.of(null, "1699999999", null, null, "null")!!.expired(now))
        // A blank status with a "null" date gives no account at all.
        assertNull(XtreamAccount.of(" ", "null", "0", "3", "1"))
        // Without an expiry date, daysLeft is null.
        assertNull(XtreamAccount.of("active", null, null, null, null)!!.daysLeft(now))
    }

    @Test
    fun `import failure, retry and meter`() {
        assertEquals(ImportFailure.DENIED, ImportFailure.ofHttp(403))
        assertEquals(ImportFailure.NOT_FOUND, ImportFailure.ofHttp(410))
        // 503 is retried, 401 is not.
        assertTrue(ImportFailure.ofHttp(503).retries)
        assertFalse(ImportFailure.ofHttp(401).retries)
        // Attempt 0 waits 1 s and attempt 6 waits 30 s; attempt 7 and a negative attempt give
        // null, ending retries.
        assertEquals(listOf(1_000L, 30_000L, null, null), listOf(0, 6, 7, -1).map { ImportRetry.delayMs(it) })

        val m = ImportMeter(expectedEntries = 100)
        // -1.0 means no fraction can be shown yet.
        assertEquals(-1.0, m.fraction)
        m.reading(43.0, 86.0, 0)
        assertEquals(0.43, m.fraction, 1e-9)
        m.reading(0.0, 0.0, 10) // entry count: lower, bar stays
        assertEquals(0.43, m.fraction, 1e-9)
        m.organizing(0.5)
        assertEquals(0.88, m.fraction, 1e-9)
        // Only phases from organizing on raise the bar after it.
        m.reading(86.0, 86.0, 0) // out of phase order: never goes back
        assertEquals(0.88, m.fraction, 1e-9)
        m.saving(1.0)
        assertEquals(1.0, m.fraction, 1e-9)
        val unknown = ImportMeter()
        // With no expected count the meter stays at -1 even after a reading.
        unknown.reading(10.0, 0.0, 5)
        assertEquals(-1.0, unknown.fraction)
    }
}
