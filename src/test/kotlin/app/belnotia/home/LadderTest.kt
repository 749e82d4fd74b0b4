/*
 * Checks Ladder against HlsLadder. For a given HDR flag and optional Mbps ceiling, rungs lists
 * HlsLadder's quality numbers, each paired with a Plan, and that Plan must equal what Ladder.plan
 * gives for the same number. first picks a starting rung from such a list.
 */
package app.belnotia.home

import app.belnotia.core.home.HlsLadder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LadderTest {
    /**
     * A 3840×2160 HEVC source with yuv420p10le pixels and smpte2084 transfer, plus two audio
     * streams.
     */
    private val hdrFilm = MediaInfo(
        7200.0, 40_000_000, VideoStream(0, "hevc", 3840, 2160, "yuv420p10le", "smpte2084", 24000 to 1001),
        listOf(AudioStream(1, "truehd", 8, 0, "eng"), AudioStream(2, "ac3", 6, 640_000, "spa")),
    )

    @Test
    fun planOfARungEqualsThatRungInTheLadder() {
        for (hdr in listOf(false, true)) for (max in listOf(null, 6.0)) {
            val rungs = Ladder.rungs(hdrFilm, null, "es", hdr, max)
            // A null max keeps every rung; 6.0 keeps only rungs whose mbps is at most 6.
            assertEquals(HlsLadder.qs(hdr).filter { max == null || HlsLadder.rung(it)!!.mbps <= max }, rungs.map { it.first })
            for ((q, plan) in rungs) assertEquals(plan, Ladder.plan(hdrFilm, q, null, "es"), "q$q")
        }
        assertEquals(1280, Ladder.plan(hdrFilm, 2, null, null)!!.width)
        assertEquals(true, Ladder.plan(hdrFilm, HlsLadder.HDR_Q, null, null)!!.hevc)
        assertNull(Ladder.plan(hdrFilm, 7, null, null))
        // Without a video stream no rung is offered at all.
        assertEquals(emptyList<Pair<Int, Plan>>(), Ladder.rungs(hdrFilm.copy(video = null), null, null, false, null))
    }

    @Test
    fun firstIsNullOnlyWithoutRungs() {
        val all = Ladder.rungs(hdrFilm, null, null, false, null)
        assertEquals(1, Ladder.first(all, 1))
        // 1 was cut by max: the next one down.
        assertEquals(3, Ladder.first(all.filter { it.first >= 3 }, 1))
        // Nothing at or below the memory: the lowest rung.
        assertEquals(2, Ladder.first(all.filter { it.first <= 2 }, 4))
        assertNull(Ladder.first(emptyList(), 1))
    }
}
