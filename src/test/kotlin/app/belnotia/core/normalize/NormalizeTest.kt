/*
 * Tests TitleAnalyzer and CopyLanguage on catalogue titles. The analyzer takes a TitleContext,
 * built from a title with an optional group, URL and further hints, and returns the clean title,
 * match key, kind, episode numbers, year, quality, tags and languages. CopyLanguage works on those
 * results, on raw titles, group names and audio track codes to label a language copy, merge what
 * is known and order copies by preference.
 */
package app.belnotia.core.normalize

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NormalizeTest {

    /**
     * The present is fixed at 2024, so a year after it is not taken as a release year.
     */
    private val analyzer = TitleAnalyzer(currentYear = 2024)

    @Test
    fun `analyses an episode title`() {
        // The "[ES]" tag, the episode code and the episode name leave the title; S02E05-E06 gives
        // season 2, episodes 5 to 6.
        val a = analyzer.analyze(TitleContext("[ES] La Casa de Papel S02E05-E06 El final", "Series", "http://h/series/u/p/9.mkv"))
        assertEquals("La Casa de Papel", a.cleanTitle)
        // Here the match key is the clean title in lower case.
        assertEquals("la casa de papel", a.matchKey)
        assertEquals(ContentKind.SERIES_EPISODE, a.kind)
        assertEquals(Triple(2, 5, 6), Triple(a.season, a.episode, a.episodeEnd))
        // The one tag yields both a language and a country.
        assertEquals(setOf("es"), a.languages)
        assertEquals(setOf("ES"), a.countries)
        assertTrue(a.kindConfidence > 0.5)
    }

    @Test
    fun `analyses a movie title with tags and a channel`() {
        // The year in parentheses, the bracketed quality and codec, and VOSE all leave the title;
        // 4K becomes UHD.
        val m = analyzer.analyze(TitleContext("Matrix (1999) [4K HEVC] VOSE", "Peliculas", "http://h/movie/u/p/1.mkv", null, 8100.0))
        assertEquals("Matrix", m.cleanTitle)
        assertEquals(ContentKind.MOVIE, m.kind)
        assertEquals(1999, m.year)
        assertEquals(VideoQuality.UHD, m.quality)
        assertEquals(setOf("HEVC"), m.technicalTags)
        assertEquals(setOf("VOSE"), m.audioLabels)

        // The trailing "HD" becomes the quality and leaves the title; the entry is classed LIVE.
        val c = analyzer.analyze(TitleContext("Antena 3 HD", "Canales", "http://h/live/u/p/3.ts", "antena3.es"))
        assertEquals("Antena 3", c.cleanTitle)
        assertEquals(ContentKind.LIVE, c.kind)
        assertEquals(VideoQuality.HD, c.quality)

        // A bare trailing year stays in the title as a candidate; a future year is not a year.
        val y = analyzer.analyze(TitleContext("Blade Runner 2049"))
        assertNull(y.year)
        val z = analyzer.analyze(TitleContext("Movie 1982"))
        assertEquals(1982, z.yearCandidate)
        assertEquals("Movie 1982", z.cleanTitle)
        // A line of hash marks around a word is a SEPARATOR, not content.
        assertEquals(ContentKind.SEPARATOR, analyzer.analyze(TitleContext("##### DEPORTES #####")).kind)
        // keepEvidence = false leaves evidence empty, even for a title that yields a year.
        assertTrue(TitleAnalyzer(2024, keepEvidence = false).analyze(TitleContext("Matrix (1999)")).evidence.isEmpty())
    }

    @Test
    fun `copy language of a listing, group and tracks`() {
        val plain = analyzer.analyze(TitleContext("Coco"))
        // The analysed title has no tags, so the copy comes from the raw title; with both
        // "[Latino]" and "(Sub)" SUBTITLED wins.
        assertEquals(CopyLanguage.SUBTITLED, CopyLanguage.of(plain, "Coco [Latino] (Sub)", null))
        // An "MX:" prefix reads as LATAM.
        assertEquals(CopyLanguage.LATAM, CopyLanguage.of(analyzer.analyze(TitleContext("MX: Coco")), "MX: Coco", null))
        // With LATAM as the third argument, the "ES:" prefix does not make the copy Castilian.
        assertEquals(CopyLanguage.LATAM, CopyLanguage.of(analyzer.analyze(TitleContext("ES: Coco")), "ES: Coco", CopyLanguage.LATAM))
        // A subtitle of the work after a dash is not a copy.
        assertNull(CopyLanguage.of(plain, "Coco - Part Two", null))
        // A group name gives the copy too: "Dual" gives MULTI, a "VOSE:" prefix SUBTITLED, a blank
        // name null.
        assertEquals(CopyLanguage.MULTI, CopyLanguage.ofGroup("Películas Dual"))
        assertEquals(CopyLanguage.SUBTITLED, CopyLanguage.ofGroup("VOSE: Estrenos"))
        assertNull(CopyLanguage.ofGroup("  "))
        assertEquals("Latino", CopyLanguage.label(CopyLanguage.LATAM))

        // Two languages give MULTI; es-MX with an undetermined track gives LATAM.
        assertEquals(CopyLanguage.MULTI, CopyLanguage.heard(listOf("spa", "eng")))
        assertEquals(CopyLanguage.LATAM, CopyLanguage.heard(listOf("es-MX", "und")))
        // spa-AR still maps to CASTILIAN, so a regional suffix alone does not make a track Latino.
        assertEquals(CopyLanguage.CASTILIAN, CopyLanguage.trackBase("spa-AR"))
        // A known CASTILIAN, SUBTITLED or MULTI value is kept over the second one, while a plain
        // "en" gives way to "es".
        assertEquals(CopyLanguage.CASTILIAN, CopyLanguage.effective(CopyLanguage.CASTILIAN, CopyLanguage.LATAM))
        assertEquals(CopyLanguage.SUBTITLED, CopyLanguage.effective(CopyLanguage.SUBTITLED, "en"))
        assertEquals("es", CopyLanguage.effective("en", "es"))
        assertEquals(CopyLanguage.MULTI, CopyLanguage.effective(CopyLanguage.MULTI, "~en"))

        // With a Latino preference an unknown copy is tried before Castilian.
        val order = listOf(CopyLanguage.CASTILIAN, null, "en", CopyLanguage.LATAM)
            .sortedWith(CopyLanguage.comparator<String?>(CopyLanguage.LATAM) { it })
        // With LATAM preferred the order is the preferred copy, then unknown, then Castilian, then
        // other languages.
        assertEquals(listOf(CopyLanguage.LATAM, null, CopyLanguage.CASTILIAN, "en"), order)
        // Duplicates go; here "es", "vose" and "en" come first in that order and "ja" last.
        assertEquals(listOf("es", "vose", "en", "ja"), CopyLanguage.present(listOf("ja", "en", "vose", "es", "en")))
    }
}
