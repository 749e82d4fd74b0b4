/*
 * Tests FrameRateMatch.pick and available. pick chooses a mode whose refresh rate fits the content
 * frame rate, only among modes with the current mode's resolution. available reports whether such
 * a choice exists.
 */
package app.belnotia.core.display

import app.belnotia.core.display.FrameRateMatch.Mode
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class FrameRateMatchTest {
    private val m60 = Mode(1, 3840, 2160, 60f)
    private val m24 = Mode(2, 3840, 2160, 23.976f)
    private val m50 = Mode(3, 3840, 2160, 50f)
    private val m120 = Mode(4, 3840, 2160, 120f)
    private val hd24 = Mode(5, 1920, 1080, 24f)

    @Test
    fun picksExactMultipleAtCurrentSize() {
        val modes = listOf(m60, m24, m50, hd24)
        // 23.976 fps matches m24 exactly, and 60 Hz does not fit it.
        assertEquals(2, FrameRateMatch.pick(23.976f, modes, m60)?.id)
        // 25 fps takes the 50 Hz mode, twice its rate.
        assertEquals(3, FrameRateMatch.pick(25f, modes, m60)?.id)
        // 30 fps fits 60 and 120 equally: the fastest wins.
        assertEquals(4, FrameRateMatch.pick(30f, modes + m120, m60)?.id)
        assertNull(FrameRateMatch.pick(24f, listOf(hd24), m60)) // only other sizes match
        // 5 fps gets no mode even though 50 and 60 are whole multiples of it.
        assertNull(FrameRateMatch.pick(5f, modes, m60))
        assertTrue(FrameRateMatch.available(modes, m60))
        // The only other mode is a different size, so nothing can be matched.
        assertFalse(FrameRateMatch.available(listOf(m60, hd24), m60))
    }
}
