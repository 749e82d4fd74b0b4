/*
 * Tests the pure helpers in Hls and FfArgs.build, none of which starts ffmpeg. They cover segment
 * length from the frame rate, media playlist counts and durations, master playlist order and
 * attributes, decimal points under a comma locale, and splitting request paths into raw parts and
 * a segment number.
 */
package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Locale

class HlsTest {
    /**
     * Only the height and the rate vary. The width is h * 16 / 9, two later values are kbps +
     * 2000, and there is one audio plan at 256 and a segment of 4.004 s and 96 frames.
     */
    private fun plan(h: Int, kbps: Int) =
        Plan(0, h * 16 / 9, h, true, false, "", kbps, kbps + 2000, kbps + 2000, listOf(AudioPlan(1, false, 2, 256)), 4.004, 96)

    @Test
    fun segmentIsAWholeNumberOfFramesNearFourSeconds() {
        // 96 frames at 24000/1001 fps last 96 × 1001 / 24000 = 4.004 s. With no frame rate the
        // segment is 4.0 s with 0 frames.
        assertEquals(4.004 to 96, Hls.segment(24000 to 1001))
        assertEquals(4.0 to 0, Hls.segment(null))
    }

    @Test
    fun mediaPlaylistHasAsManySegmentsAsCount() {
        // The durations include an exact multiple of 4.004 (8.008), one just past it (8.01) and a
        // long one.
        for (d in listOf(2.0, 8.008, 8.01, 10.0, 7203.5)) {
            val m = Hls.playlist(d, 4.004, "?t=x&q=1")
            val uris = m.lines().filter { it.endsWith(".ts?t=x&q=1") }
            assertEquals(Hls.count(d, 4.004), uris.size, "duration $d")
            // Segments are numbered from 0, so the last is count − 1.
            assertEquals("${uris.size - 1}.ts?t=x&q=1", uris.last())
            val total = m.lines().filter { it.startsWith("#EXTINF:") }.sumOf { it.substring(8).trimEnd(',').toDouble() }
            // The EXTINF values must add up to the duration within 0.002 s, so the last segment
            // carries the remainder.
            assertEquals(d, total, 0.002)
            assertTrue(m.startsWith("#EXTM3U\n") && m.contains("#EXT-X-TARGETDURATION:5\n") && m.endsWith("#EXT-X-ENDLIST\n"))
        }
        // 8.008 / 4.004 is exactly 2, while 8.01 leaves 0.006 s over, which still makes a third
        // segment. A zero duration gives no segments.
        assertEquals(2, Hls.count(8.008, 4.004))
        assertEquals(3, Hls.count(8.01, 4.004))
        assertEquals(0, Hls.count(0.0, 4.004))
    }

    @Test
    fun masterListsTheStartingRungFirst() {
        val rungs = listOf(0 to plan(1080, 10000), 2 to plan(720, 5000), 4 to plan(540, 2400))
        val m = Hls.master(rungs, 2, 24000 to 1001) { "?t=tok&q=$it" }
        assertEquals(listOf("index.m3u8?t=tok&q=2", "index.m3u8?t=tok&q=0", "index.m3u8?t=tok&q=4"),
            m.lines().filter { it.startsWith("index.m3u8") })
        // For the 720 rung, video 5000 + 2000 plus audio 256 gives 7256 kbps, or 7256000 bits/s.
        // The width is 720 × 16 / 9 = 1280, and 24000/1001 prints as 23.976.
        assertTrue(m.contains("BANDWIDTH=7256000,") && m.contains("RESOLUTION=1280x720") && m.contains("FRAME-RATE=23.976"))
    }

    @Test
    fun numbersKeepTheirPointUnderACommaLocale() {
        val was = Locale.getDefault()
        try {
            // This locale writes decimals with a comma, so any number formatted with the default
            // locale would break the checks below.
            Locale.setDefault(Locale.forLanguageTag("es-ES"))
            assertEquals("4.004", Hls.fmt(4.004))
            val args = FfArgs.build("ffmpeg", "in.mkv", plan(720, 3000), 3, "libx264", ToneMap.NONE, windows = false)
            assertFalse(args.any { Regex("""\d,\d""").containsMatchIn(it) }, args.toString())
            // Both the plain number and the keyframe expression must carry a point, not a comma.
            assertTrue("12.011" in args && args.any { "n_forced*4.004-0.002" in it })
            assertTrue(Hls.playlist(5.0, 4.004, "").contains("#EXTINF:4.004,"))
        } finally {
            Locale.setDefault(was)
        }
    }

    @Test
    fun parseNamesTheFileAndTheSegment() {
        // Percent escapes stay as they are in t.raw, and "12.ts" gives segment 12.
        val t = Hls.parse("r1/Pel%C3%ADculas/a%20b.mkv/12.ts")!!
        assertEquals(listOf("r1", "Pel%C3%ADculas", "a%20b.mkv"), t.raw)
        assertEquals(12, t.segment)
        // index.m3u8 parses with a null segment. A non-numeric .ts name, a path with no file part
        // or a bare name give null.
        assertNull(Hls.parse("r1/a.mkv/index.m3u8")!!.segment)
        assertNull(Hls.parse("r1/a.mkv/x.ts"))
        assertNull(Hls.parse("r1/a.mkv"))
        assertNull(Hls.parse("index.m3u8"))
    }
}
