/*
 * Pins HlsLadder's bitrate caps and rung choice. A measured 10 Mbps caps at 8 and 20 down-caps to
 * 16. The cap never goes below 0.5, and the saver preference limits it to 4. start maps a cap to a
 * rung index, rung 11 is a 2160-line HDR rung at 12 Mbps, and index 7 has no rung.
 */
package app.belnotia.core.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HlsLadderTest {
    @Test
    fun capsAndStartingRung() {
        assertEquals(8.0, HlsLadder.cap(10.0))
        assertEquals(HlsLadder.UNMEASURED_CAP_MBPS, HlsLadder.cap(null))
        assertEquals(4.0, HlsLadder.cap(100.0, HlsLadder.PREF_SAVER))
        assertEquals(0.5, HlsLadder.cap(0.2))
        // downCap with a finite second value gives 4.5 here. With NaN it falls back to the plain
        // 16.
        assertEquals(4.5, HlsLadder.downCap(20.0, 5.0))
        assertEquals(16.0, HlsLadder.downCap(20.0, Double.NaN))
        assertEquals(2, HlsLadder.start(8.0))
        assertEquals(1, HlsLadder.start(100.0))
        assertEquals(5, HlsLadder.start(0.1))
        assertEquals(12, HlsLadder.start(12.0, hdr = true))
        assertEquals(HlsLadder.Rung(2160, 12.0, true), HlsLadder.rung(11))
        assertNull(HlsLadder.rung(7))
        assertTrue(HlsLadder.useHdr(8.0, tvHdr = true, filmHdr10 = true, pcCan = true))
        assertFalse(HlsLadder.useHdr(20.0, tvHdr = true, filmHdr10 = true, pcCan = true, maxMbps = 4.0))
    }
}
