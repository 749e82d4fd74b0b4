package app.belnotia.core.playback

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class LoadMeterTest {
    @Test
    fun openingGrowsThroughStagesAndCompletesOnlyWithPicture() {
        val m = LoadMeter.opening(needMs = 2_000, nowMs = 0)
        m.plan(LoadRoute.INTERNET, historyMs = 0)
        m.enter(LoadStage.CONNECT, 0)
        // A quarter of CONNECT's 1,500 ms gives half of its share: (0.15 + 0.075) / 1.
        assertEquals(0.225, m.tick(375), 1e-9)
        assertEquals(LoadWords.CONNECTING_SERVER, m.words)
        m.enter(LoadStage.FIND, 400) // never goes back
        assertEquals(LoadStage.CONNECT, m.stage)
        m.buffered(2_000, 500)
        val full = m.tick(500_000)
        assertEquals(LoadMeter.CEILING, full, 1e-9)
        m.finish()
        assertEquals(1.0, m.tick(500_001))
    }

    @Test
    fun restartDelaysButNeverEmpties() {
        val m = LoadMeter.opening(1_000, 0)
        m.plan(LoadRoute.HOME, 0)
        m.enter(LoadStage.BUFFER, 0)
        m.buffered(500, 0)
        val before = m.tick(100)
        m.restart(LoadStage.PREPARE, 200)
        assertEquals(before, m.tick(200), 1e-9)
        // The won share stays as base: PREPARE's progress adds on top of it.
        assertTrue(m.tick(800) > before + 0.03)
        assertEquals(LoadStage.PREPARE, m.stage)
    }

    @Test
    fun wordsFollowRouteAndSearchAndAreHeld() {
        val m = LoadMeter.opening(1_000, 0)
        m.plan(LoadRoute.AWAY, 0)
        m.search(0)
        m.tick(0)
        assertEquals(LoadWords.SEARCHING_PC, m.words)
        m.enter(LoadStage.CONNECT, 100)
        m.tick(100) // held: the last label changed less than 700 ms ago
        assertEquals(LoadWords.SEARCHING_PC, m.words)
        m.tick(700)
        assertEquals(LoadWords.CONNECTING_PC, m.words)
    }

    @Test
    fun etaFromBufferRateOrHistory() {
        val m = LoadMeter.stall(needMs = 10_000, nowMs = 0)
        assertEquals(-1, m.etaSeconds(0))
        m.buffered(1_000, 0)
        m.buffered(2_000, 1_000) // 1 ms of buffer per ms: 8 s missing
        assertEquals(8, m.etaSeconds(1_000))
        val h = LoadMeter.opening(1_000, 0)
        h.plan(LoadRoute.INTERNET, historyMs = 95_000)
        assertEquals(120, h.etaSeconds(0)) // 95 s rounds up to whole minutes
        assertEquals(25, h.etaSeconds(72_900)) // 22.1 s rounds to 5 s steps
        assertEquals(-1, h.etaSeconds(93_500)) // under 3 s is not announced
        h.restart(LoadStage.CONNECT, 1_000)
        assertEquals(-1, h.etaSeconds(1_000)) // a retry has no honest history
    }
}
