package app.belnotia.core.settings

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue

class SuggestionsTest {
    private val min = 60_000L
    private val day = 24 * 60 * min
    private var stored = ""

    private fun started(platform: SettingsPlatform = SettingsPlatform.ANDROID, saved: String = "tv.on=1") =
        Suggestions(platform, saved) { stored = it }.also { it.listsSeen(0) }

    private fun cut(s: Suggestions, at: Long) = repeat(3) { s.recovered("ch1", otherCopy = it == 0, now = at + it * min) }
    private val noStandby = SuggestFacts("p1", standbyOn = false, lowPower = false)

    @Test
    fun quietRulesThenCutsOfferSinCortes() {
        val s = started()
        cut(s, 0)
        assertNull(s.offer(SuggestPlace.AFTER_PLAYER, noStandby, 5 * min)) // lists seen only 5 minutes ago
        val a = s.offer(SuggestPlace.AFTER_PLAYER, noStandby, 15 * min)!!
        assertEquals("A", a.id)
        assertEquals("ch1", a.value)
        assertNull(s.offer(SuggestPlace.AFTER_PLAYER, SuggestFacts("p1"), 15 * min)) // standby already on
        assertNull(s.offer(SuggestPlace.AFTER_PLAYER, SuggestFacts("p1", playingMs = 1_000, standbyOn = false, lowPower = false), 15 * min))
        assertNull(s.offer(SuggestPlace.HOME, noStandby, 15 * min))
        s.slot.take("menu")
        assertNull(s.offer(SuggestPlace.AFTER_PLAYER, noStandby, 15 * min))
        s.slot.release("menu")
        // Sin cortes is not offered on webOS.
        val web = started(SettingsPlatform.WEBOS)
        cut(web, 0)
        assertNull(web.offer(SuggestPlace.AFTER_PLAYER, noStandby, 15 * min))
        // One per session, three per week.
        s.shown(a, "p1", 15 * min)
        assertNull(s.offer(SuggestPlace.AFTER_PLAYER, noStandby, 16 * min))
        for (i in 1..2) { s.newSession(); cut(s, i * 30 * min); s.shown(s.offer(SuggestPlace.AFTER_PLAYER, noStandby, i * 30 * min + 3 * min)!!, "p1", i * 30 * min) }
        s.newSession(); cut(s, 2 * day)
        assertNull(s.offer(SuggestPlace.AFTER_PLAYER, noStandby, 2 * day + 3 * min))
        s.newSession(); cut(s, 8 * day)
        assertTrue(s.offer(SuggestPlace.AFTER_PLAYER, noStandby, 8 * day + 3 * min)!!.third)
    }

    @Test
    fun answersSnoozeOrCloseAndAreKept() {
        val s = started()
        cut(s, 0)
        val a = s.offer(SuggestPlace.AFTER_PLAYER, noStandby, 15 * min)!!
        s.answer(a, SuggestAnswer.LATER, "p1", 15 * min)
        // A is per TV: the snooze holds for every profile, and survives a restart through the store.
        val again = Suggestions(SettingsPlatform.ANDROID, stored) { stored = it }
        cut(again, 20 * min)
        assertNull(again.offer(SuggestPlace.AFTER_PLAYER, SuggestFacts("p2", standbyOn = false, lowPower = false), 25 * min))
        cut(again, 31 * day)
        assertEquals("A", again.offer(SuggestPlace.AFTER_PLAYER, noStandby, 31 * day + 3 * min)?.id)
        again.answer(a, SuggestAnswer.NEVER, "p1", 0)
        assertNull(again.admit("A", noStandby, 400 * day))
        again.enabled = false
        assertFalse("tv.on=1" in stored.lines())
        assertNull(again.admit("B", noStandby, 400 * day))
    }

    @Test
    fun picksAndRemindersOfferPreferencesAndTeams() {
        val s = started()
        for (t in listOf("Uno", "Dos", "Dos", "Tres")) s.picked("p1", "subs", "es", t)
        s.picked("p1", "version", "klingon", "Uno")
        assertNull(s.offer(SuggestPlace.AFTER_PLAYER, SuggestFacts("p1", subs = "ES"), 15 * min))
        val g = s.offer(SuggestPlace.AFTER_PLAYER, SuggestFacts("p1", subs = "en"), 15 * min)!!
        assertEquals("G" to "es", g.id to g.value)
        assertNull(s.offer(SuggestPlace.AFTER_PLAYER, SuggestFacts("p2", subs = "en"), 15 * min))
        for (t in listOf("Real Madrid - Barça", "Betis vs Real Madrid", "Partido: Real Madríd\u0007 CF")) s.reminderSet("p1", t)
        val k = s.offer(SuggestPlace.REMINDER_SET, SuggestFacts("p1", kids = true), 15 * min)!!
        assertEquals("K" to "Madríd", k.id to k.value)
        assertNull(s.offer(SuggestPlace.REMINDER_SET, SuggestFacts("p1", alertWords = listOf("madrid", "real")), 15 * min))
        // Other cards stay away from kids profiles.
        assertNull(s.offer(SuggestPlace.AFTER_PLAYER, SuggestFacts("p1", kids = true, subs = "en"), 15 * min))
    }

    @Test
    fun expiryNoticesShowEachDateOnce() {
        val s = started()
        val soon = SuggestExpiry("L1", "Mi lista", 3 * day, "3 de mayo")
        val p = s.offer(SuggestPlace.HOME, SuggestFacts("p1", expiring = listOf(soon)), day)!!
        assertEquals(listOf("Mi lista", "3 de mayo"), p.args)
        s.shown(p, "p1", day)
        s.answer(p, SuggestAnswer.NEVER, "p1", day)
        s.newSession()
        assertNull(s.offer(SuggestPlace.HOME, SuggestFacts("p1", expiring = listOf(soon)), day + 1))
        val later = SuggestExpiry("L1", "Mi lista", 5 * day, "5 de mayo")
        assertEquals("P", s.offer(SuggestPlace.HOME, SuggestFacts("p1", expiring = listOf(later)), day + 2)?.id)
        assertNull(s.offer(SuggestPlace.HOME, SuggestFacts("p1", expiring = listOf(SuggestExpiry("L2", "x", 20 * day, "y"))), day + 2))
    }

    @Test
    fun firstStepsCardEndsWhenAllDone() {
        val s = started()
        assertNull(s.firstSteps("p1", false, false, false, false, channels = true, licensing = false))
        s.startFirstSteps()
        val steps = s.firstSteps("p1", false, phoneUsed = true, favorites = false, saved = false, channels = true, licensing = false)!!
        assertEquals(listOf(Suggestions.STEP_PHONE, Suggestions.STEP_HOLD, Suggestions.STEP_FAVORITES, Suggestions.STEP_SAVE), steps.map { it.id })
        assertEquals(listOf(true, false, false, false), steps.map { it.done })
        assertNull(s.firstSteps("p1", kids = true, false, false, false, true, false))
        s.held("p1", inGuide = false)
        s.backupMade()
        assertNull(s.firstSteps("p1", false, phoneUsed = true, favorites = true, saved = false, channels = true, licensing = false))
        s.startFirstSteps()
        assertNull(s.firstSteps("p1", false, false, false, false, true, false))
        assertTrue("tv.steps=off" in stored.lines())
    }
}
