/*
 * Tests DetailActions.plan, which splits a title's actions into a visible row, an overflow list
 * and a primary action. It also tests DetailChips dropping blank chips, and TitleLogo choosing a
 * logo by language and title match, checking its pixels for readability and fitting it into a box.
 * Each plan case copies one base movie with only a few facts changed.
 */
package app.belnotia.core.detail

import app.belnotia.core.detail.DetailActions.Action.*
import app.belnotia.core.detail.DetailActions.Facts
import app.belnotia.core.detail.DetailActions.Kind
import app.belnotia.core.detail.TitleLogo.Logo
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class DetailActionsTest {
    private val movie = Facts(Kind.MOVIE, playable = true, resumable = true, versions = 3, saga = true, credits = false, canCorrect = false, synopsis = false)

    @Test
    fun rowAndOverflow() {
        // A playable, resumable movie gets PLAY and RESTART. Three versions put VERSIONS in the
        // row. MORE appears because SAGA overflows.
        val p = DetailActions.plan(movie)
        assertEquals(listOf(PLAY, RESTART, MY_LIST, VERSIONS, MORE), p.row)
        assertEquals(listOf(SAGA), p.more)
        assertEquals(PLAY, p.primary)
        // As a series with one version, RESTART is absent although still resumable, and both
        // VERSIONS and CORRECT go to the overflow.
        val series = DetailActions.plan(movie.copy(kind = Kind.SERIES, versions = 1, canCorrect = true))
        assertEquals(listOf(PLAY, MY_LIST, MORE), series.row)
        assertEquals(listOf(VERSIONS, CORRECT), series.more)
        // Nothing playable gives no PLAY and a null primary. With an empty overflow, no MORE
        // button is added.
        val nothing = DetailActions.plan(movie.copy(playable = false, saga = false, versions = 2))
        assertEquals(listOf(MY_LIST, VERSIONS), nothing.row)
        assertEquals(emptyList<DetailActions.Action>(), nothing.more)
        assertNull(nothing.primary)
        // With a synopsis shown, PLAY is expected as the only overflow entry.
        assertEquals(listOf(PLAY), DetailActions.plan(movie.copy(saga = false, versions = 2, synopsis = true)).more)
        assertEquals(listOf("4K"), DetailChips.of("4K", " "))
    }

    // The default URL embeds the language and score, so each helper logo differs. The default
    // 400x100 size is wide.
    private fun logo(lang: String?, score: Long, w: Int = 400, h: Int = 100, url: String = "u$lang$score") = Logo(url, lang, score, w, h)

    @Test
    fun logoByAppLanguageThenOriginalThenTitles() {
        val es = logo("ES", 5); val es2 = logo("es", 9); val en = logo("en", 7); val none = logo(null, 3)
        val tall = logo("es", 99, w = 100, h = 200); val blank = logo("es", 50, url = " ")
        // The language match ignores case, and matches are sorted by score (9 before 5). The tall
        // 100x200 logo and the blank URL are excluded, and so is "en" while app-language logos
        // exist.
        assertEquals(listOf(es2, es), TitleLogo.candidates(listOf(es, en, es2, tall, blank), "es", "Dune", "Dune", "en"))
        // With no Spanish logo, the original-language logo is accepted because "Amélie" and
        // "Amelie (2001)" count as the same title despite the accent and year.
        assertEquals(en, TitleLogo.pick(listOf(en, none), "es", "Amélie", "Amelie (2001)", "en"))
        // When the original language is "fr", the "en" logo no longer qualifies, so the logo with
        // no language is used.
        assertEquals(none, TitleLogo.pick(listOf(en, none), "es", "Amélie", "Amelie (2001)", "fr"))
        // A translated title shown: the original's logo would not match it.
        assertNull(TitleLogo.pick(listOf(en, none), "es", "El origen", "Inception", "en"))
        val it = logo("it", 1)
        // An "it" logo could still match the shown translated title, so the caller must fetch
        // titles. With only "en", it need not.
        assertTrue(TitleLogo.needsTitles(listOf(en, it), "es", "El origen", "Inception", "en"))
        assertFalse(TitleLogo.needsTitles(listOf(en), "es", "El origen", "Inception", "en"))
        // Given Italian titles, "El Origen (2010)" matches "El origen", so the Italian logo is
        // picked. The map key "IT" is in upper case.
        assertEquals(it, TitleLogo.pick(listOf(en, it), "es", "El origen", "Inception", "en", mapOf("IT" to "El Origen (2010)")))
    }

    @Test
    fun logoReadabilityAndFit() {
        // `clear` has zero alpha, so its white colour should not count as light ink.
        val white = 0xFFFFFFFF.toInt(); val black = 0xFF000000.toInt(); val clear = 0x00FFFFFF
        // 4 white pixels out of 10 pass, 3 do not, and 9 transparent plus 1 black also fail.
        assertTrue(TitleLogo.readable(IntArray(10) { if (it < 4) white else black }))
        assertFalse(TitleLogo.readable(IntArray(10) { if (it < 3) white else black }))
        assertFalse(TitleLogo.readable(IntArray(10) { if (it < 9) clear else black }))
        // 400x100 scaled into 300x300 keeps its 4:1 ratio: 300x75.
        assertEquals(300 to 75, TitleLogo.box(400, 100, 300, 300))
        assertEquals(12, TitleLogo.shadowRoom(100))
        // roomIn(124f) returns the 12 that shadowRoom gives for 100, and 124 is 100 plus twice 12.
        assertEquals(12f, TitleLogo.roomIn(124f), 1e-4f)
    }
}
