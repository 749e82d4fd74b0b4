package app.belnotia.core.settings

import app.belnotia.core.settings.SuggestPlace.AFTER_PLAYER
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class SuggestionsTest {
    private val min = 60_000L
    private val day = 1440 * min
    private var stored = ""

    private fun started(platform: SettingsPlatform = SettingsPlatform.ANDROID, saved: String = "tv.on=1") =
        Suggestions(platform, saved) { stored = it }.also { it.listsSeen(0) }

    private fun cut(s: Suggestions, at: Long) = repeat(3) { s.recovered("ch1", otherCopy = it == 0, now = at + it * min) }
    private val f = SuggestFacts("p1", standbyOn = false, lowPower = false)

    @Test
    fun quietRulesThenCutsOfferSinCortes() {
        val s = started()
        cut(s, 0)
        assertNull(s.offer(AFTER_PLAYER, f, 5 * min)) // lists seen only 5 minutes ago
        val a = s.offer(AFTER_PLAYER, f, 15 * min)!!
        assertEquals("A" to "ch1", a.id to a.value)
        assertNull(s.offer(AFTER_PLAYER, SuggestFacts("p1"), 15 * min)) // standby already on
        val web = started(SettingsPlatform.WEBOS) // not offered on webOS
        cut(web, 0)
        assertNull(web.offer(AFTER_PLAYER, f, 15 * min))
        // One per session, three per week.
        s.shown(a, "p1", 15 * min)
        assertNull(s.offer(AFTER_PLAYER, f, 16 * min))
        for (t in listOf(day, 2 * day, 3 * day, 8 * day)) {
            s.newSession(); cut(s, t)
            val o = s.offer(AFTER_PLAYER, f, t + 3 * min)
            assertEquals(t != 3 * day, o != null)
            o?.let { s.shown(it, "p1", t) }
        }
    }

    @Test
    fun answersSnoozeOrCloseAndAreKept() {
        val s = started()
        cut(s, 0)
        val a = s.offer(AFTER_PLAYER, f, 15 * min)!!
        s.answer(a, SuggestAnswer.LATER, "p1", 15 * min)
        // A is per TV: the snooze holds for every profile, and survives a restart through the store.
        val again = Suggestions(SettingsPlatform.ANDROID, stored) { stored = it }
        cut(again, 20 * min)
        assertNull(again.offer(AFTER_PLAYER, SuggestFacts("p2", standbyOn = false, lowPower = false), 25 * min))
        cut(again, 31 * day)
        assertEquals("A", again.offer(AFTER_PLAYER, f, 31 * day + 3 * min)?.id)
        again.answer(a, SuggestAnswer.NEVER, "p1", 0)
        assertNull(again.admit("A", f, 400 * day))
        again.enabled = false
        assertFalse("tv.on=1" in stored.lines())
    }

    @Test
    fun picksAndRemindersOfferPreferencesAndTeams() {
        val s = started()
        for (t in listOf("Uno", "Dos", "Dos", "Tres")) s.picked("p1", "subs", "es", t)
        assertNull(s.offer(AFTER_PLAYER, SuggestFacts("p1", subs = "ES"), 15 * min))
        assertEquals("es", s.offer(AFTER_PLAYER, SuggestFacts("p1", subs = "en"), 15 * min)?.value)
        assertNull(s.offer(AFTER_PLAYER, SuggestFacts("p2", subs = "en"), 15 * min))
        for (t in listOf("Real Madrid - Barça", "Betis vs Real Madrid", "Partido: Real Madríd\u0007 CF")) s.reminderSet("p1", t)
        val k = s.offer(SuggestPlace.REMINDER_SET, SuggestFacts("p1", kids = true), 15 * min)!!
        assertEquals("K" to "Madríd", k.id to k.value)
        assertNull(s.offer(SuggestPlace.REMINDER_SET, SuggestFacts("p1", alertWords = listOf("madrid", "real")), 15 * min))
        assertNull(s.offer(AFTER_PLAYER, SuggestFacts("p1", kids = true, subs = "en"), 15 * min)) // not for kids
    }

    @Test
    fun expiryNoticesShowEachDateOnce() {
        val s = started()
        fun exp(at: Long) = SuggestFacts("p1", expiring = listOf(SuggestExpiry("L1", "Mi lista", at, "el $at")))
        val p = s.offer(SuggestPlace.HOME, exp(3 * day), day)!!
        assertEquals(listOf("Mi lista", "el ${3 * day}"), p.args)
        s.shown(p, "p1", day)
        s.newSession()
        assertNull(s.offer(SuggestPlace.HOME, exp(3 * day), day))
        assertEquals("P", s.offer(SuggestPlace.HOME, exp(5 * day), day)?.id)
        assertNull(s.offer(SuggestPlace.HOME, exp(20 * day), day))
    }

    @Test
    fun firstStepsCardEndsWhenAllDone() {
        val s = started()
        assertNull(s.firstSteps("p1", false, false, false, false, channels = true, licensing = false))
        s.startFirstSteps()
        val steps = s.firstSteps("p1", false, phoneUsed = true, favorites = false, saved = false, channels = true, licensing = false)!!
        assertEquals(listOf("phone" to true, "hold" to false, "favorites" to false, "save" to false), steps.map { it.id to it.done })
        s.held("p1", inGuide = false)
        s.backupMade()
        assertNull(s.firstSteps("p1", false, phoneUsed = true, favorites = true, saved = false, channels = true, licensing = false))
        s.startFirstSteps()
        assertTrue("tv.steps=off" in stored.lines())
    }
}
