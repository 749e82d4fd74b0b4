/*
 * Tests ControlsClock, which keeps dueAt, the time the player controls hide. Calls to shown, key,
 * pointer and resumed move it, and due answers whether it has passed, with hold delaying it. Two
 * static helpers time the zap banner and fades.
 */
package app.belnotia.core.playback

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class ControlsClockTest {
    @Test
    fun keysBrowsingPointerAndHoldMoveTheDeadline() {
        val c = ControlsClock()
        c.shown(0)
        assertFalse(c.due(3_499, hold = false))
        assertTrue(c.due(3_500, hold = false))
        c.key(4_000, moves = true)
        assertEquals(9_000, c.dueAt)
        c.key(6_000, moves = false) // still browsing until shown again
        assertEquals(11_000, c.dueAt)
        c.pointer(6_000) // never shortens
        assertEquals(11_000, c.dueAt)
        assertFalse(c.due(20_000, hold = true))
        assertFalse(c.due(20_000, hold = false)) // released: 1.5 s more
        assertTrue(c.due(21_500, hold = false))
        c.resumed(30_000)
        c.key(30_050, moves = false) // same press as the resume
        assertEquals(31_500, c.dueAt)
        c.shown(40_000)
        c.key(41_000, moves = false)
        assertEquals(44_500, c.dueAt)
    }

    @Test
    fun bannerAndFade() {
        assertEquals(10_000, ControlsClock.zapBannerUntil(0, null))
        assertEquals(6_500, ControlsClock.zapBannerUntil(0, 4_000))
        // From 0 to 0.5 covers half of 300 ms, so 150 ms; an equal start and end still gives 1 ms,
        // not 0.
        assertEquals(150, ControlsClock.fadeMs(0f, 0.5f, 300))
        assertEquals(1, ControlsClock.fadeMs(0.5f, 0.5f, 300))
    }
}
