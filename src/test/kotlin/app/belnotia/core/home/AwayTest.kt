package app.belnotia.core.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AwayTest {
    private val own = listOf("192.168.1.7/24")

    @Test
    fun awayStartDecisions() {
        assertEquals(0L, AwayStart.awayAfterMs("10.0.0.5:47474", own, false, false))
        assertEquals(AwayStart.HOME_HEAD_START_MS, AwayStart.awayAfterMs("192.168.1.5:47474", own, false, false))
        assertEquals(AwayStart.HOME_HEAD_START_MS, AwayStart.awayAfterMs("pc.example.org:1", own, false, false))
        assertNull(AwayStart.awayAfterMs("10.0.0.5:1", own, true, true))
        assertTrue(AwayStart.surelyAway(null, own, true))
        assertFalse(AwayStart.surelyAway("10.0.0.5:1", emptyList(), false))
        assertEquals(5.0, AwayStart.measured(5.0, false, 3.0, 10, false))
        assertEquals(3.0, AwayStart.measured(17.0, false, 3.0, 10, false))
        assertNull(AwayStart.measured(null, true, 3.0, 10, false))
        assertNull(AwayStart.measured(null, false, 3.0, AwayStart.MEASURE_KEEP_MS + 1, false))
        // The quick start only ever moves the start to a lighter rung.
        assertEquals("/x/index.m3u8?start=3&max=9", AwayStart.quickPath("/x/index.m3u8?start=1&max=9", 10.0))
        assertEquals("/x/index.m3u8?start=5", AwayStart.quickPath("/x/index.m3u8?start=5", 10.0))
        assertEquals("/x/index.m3u8?a=1&start=12", AwayStart.quickPath("/x/index.m3u8?a=1&start=10", 16.0))
    }

    @Test
    fun awaySwitchMovesDownOnStallsAndUpOnFastReads() {
        val s = AwaySwitch("auto", 10.0, true, 0)
        assertEquals(AwaySwitch.Move.STAY, s.sample(5_000, true, true, 0, null))
        assertEquals(AwaySwitch.Move.DOWN, s.sample(12_000, true, true, 0, null))
        assertTrue(s.why.startsWith("no picture 12 s"), s.why)
        assertEquals(AwaySwitch.Move.STAY, s.sample(13_000, true, true, 0, null))
        s.switched(false, 13_000)
        assertFalse(s.original)
        // Back up after a minute of reading at 1.5 x the peak with a healthy buffer.
        assertEquals(AwaySwitch.Move.STAY, s.sample(14_000, true, false, 30_000, 16.0))
        // Not before the gap since the last switch has passed.
        assertEquals(AwaySwitch.Move.STAY, s.sample(74_000, true, false, 30_000, 16.0))
        assertEquals(AwaySwitch.Move.UP, s.sample(200_000, true, false, 30_000, 16.0))
        s.switched(true, 200_000)
        // On the original, a long wait for data moves down; a failed down blocks the next one.
        s.sample(201_000, true, false, 0, 5.0)
        s.sample(202_000, true, true, 0, 5.0)
        assertEquals(AwaySwitch.Move.DOWN, s.sample(208_000, true, true, 0, 5.0))
        s.failed(208_000)
        assertEquals(AwaySwitch.Move.STAY, s.sample(209_000, true, true, 0, 5.0))
        s.switched(false, 210_000)
        assertEquals(1, s.roundTrips)
        assertEquals(2 * AwaySwitch.GAP_MS, s.gapMs())
        // Two short stalls within the window also move down.
        val t = AwaySwitch("auto", 10.0, true, 0)
        t.sample(0, true, false, 0, null)
        t.sample(1_000, true, true, 0, null); t.sample(2_500, true, true, 0, null); t.sample(3_000, true, false, 0, null)
        t.sample(4_000, true, true, 0, null)
        assertEquals(AwaySwitch.Move.DOWN, t.sample(5_100, true, true, 0, null))
        // "original" never moves and "saver" does not climb above a 4 Mbit/s peak.
        assertEquals(AwaySwitch.Move.STAY, AwaySwitch("original", 10.0, true, 0).sample(60_000, true, true, 0, null))
        val saver = AwaySwitch("saver", 5.0, false, 0)
        saver.sample(0, true, false, 30_000, 50.0)
        assertEquals(AwaySwitch.Move.STAY, saver.sample(70_000, true, false, 30_000, 50.0))
    }

    @Test
    fun comeHome() {
        val lan = PcState.Lan(null, "192.168.1.5", null)
        assertEquals("192.168.1.5:47474", ComeHome.askAt(true, "h:47474", lan, own))
        assertNull(ComeHome.askAt(false, "h:47474", lan, own))
        assertTrue(ComeHome.switches(true, true, true, false))
        assertFalse(ComeHome.switches(true, true, true, true))
        assertEquals("0:42", ComeHome.clock(42_500))
        assertEquals("1:07:03", ComeHome.clock(4_023_000))
        assertEquals("0:00", ComeHome.clock(-5))
    }

    @Test
    fun wayRace() {
        val w = WayRace.first({ "home" }, { Thread.sleep(5_000); "away" }, 2_000)
        assertEquals("home" to false, w.value to w.away)
        // A direct failure starts the away way at once.
        val a = WayRace.first({ throw IOException("no") }, { "away" }, 60_000)
        assertEquals("away" to true, a.value to a.away)
        // Both fail: the away error is thrown by default; a decisive one ends the race at once.
        val awayErr = IOException("away")
        assertSame(awayErr, assertThrows(IOException::class.java) { WayRace.first({ throw IOException("d") }, { throw awayErr }, 0) })
        val decisive = IllegalStateException("stop")
        assertSame(decisive, assertThrows(IllegalStateException::class.java) {
            WayRace.first({ throw decisive }, { Thread.sleep(5_000); "away" }, 0, decisive = { it is IllegalStateException })
        })
        // A late success is handed to discard.
        val discarded = CountDownLatch(1)
        val late = WayRace.first({ Thread.sleep(200); "home" }, { "away" }, 0, discard = { if (it == "home") discarded.countDown() })
        assertTrue(late.away)
        assertTrue(discarded.await(5, TimeUnit.SECONDS))
    }
}
