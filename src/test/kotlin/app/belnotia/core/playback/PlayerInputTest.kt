/*
 * Tests how the player routes keys. phase derives LOADING, PLAYING or FAILED from whether a
 * picture was seen and an error shown. gate decides, for a phase, the live flag and a key, whether
 * to act, ignore it or leave it to other handlers. ResumeRule decides whether a saved position is
 * offered.
 */
package app.belnotia.core.playback

import app.belnotia.core.input.LogicalKey
import app.belnotia.core.playback.PlayerInput.Gate
import app.belnotia.core.playback.PlayerInput.Phase
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class PlayerInputTest {
    @Test
    fun gateByPhase() {
        // An error shown outweighs a picture seen.
        assertEquals(Phase.FAILED, PlayerInput.phase(pictureSeen = true, errorShown = true))
        assertEquals(Phase.LOADING, PlayerInput.phase(pictureSeen = false, errorShown = false))
        val loading = PlayerInput.phase(false, false)
        assertEquals(Gate.ELSEWHERE, PlayerInput.gate(loading, live = true, key = LogicalKey.Back))
        assertEquals(Gate.ACT, PlayerInput.gate(loading, live = false, key = LogicalKey.Stop))
        // Digits act while loading only on live streams.
        assertEquals(Gate.ACT, PlayerInput.gate(loading, live = true, key = LogicalKey.Digit5))
        assertEquals(Gate.IGNORE, PlayerInput.gate(loading, live = false, key = LogicalKey.Digit5))
        assertEquals(Gate.ACT, PlayerInput.gate(Phase.FAILED, live = true, key = LogicalKey.ChannelUp))
        assertEquals(Gate.ELSEWHERE, PlayerInput.gate(Phase.FAILED, live = true, key = LogicalKey.Up))
        assertEquals(Gate.ELSEWHERE, PlayerInput.gate(Phase.PLAYING, live = true, key = null))
        assertTrue(PlayerInput.pointerOpens(Phase.PLAYING))
        assertFalse(PlayerInput.pointerOpens(loading))
    }

    @Test
    fun resumeOnlyBetweenTenSecondsAndTheEnd() {
        assertTrue(ResumeRule.resumable(60_000, 100_000))
        // 96 of 100 seconds is too near the end; 9,999 ms is under the ten-second floor; a length
        // of 0 still allows resuming at 10 s.
        assertFalse(ResumeRule.resumable(96_000, 100_000))
        assertFalse(ResumeRule.resumable(9_999, 100_000))
        assertTrue(ResumeRule.resumable(10_000, 0))
    }
}
