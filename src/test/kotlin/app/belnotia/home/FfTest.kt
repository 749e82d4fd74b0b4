/*
 * Runs real ffmpeg and ffprobe from the PATH against two-second clips made from lavfi test
 * sources. It checks that Ff.probe and Ff.peak report what the clips contain and that
 * PlayRule.transcode decides by codec and rate. It then checks how Ff.run handles large output, a
 * timeout and a missing program, and what FfTools.probeEncoder settles on. The tools are looked up
 * when the test instance is built, and a failed lookup stops the test with a plain error.
 */
package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Needs Debian's ffmpeg (ffmpeg and ffprobe on the PATH; see .ci/packages). */
class FfTest {
    @TempDir lateinit var dir: Path

    /**
     * JUnit builds a new instance for each test method by default, so this lookup runs once per
     * test.
     */
    private val tools = FfTools.find(null) ?: error("ffmpeg/ffprobe are not on the PATH")

    private fun make(name: String, vararg codec: String): Path {
        val out = dir.resolve(name)
        // The video is a 2 s 320x240 test pattern at 24000/1001 fps, the audio a 2 s sine tone,
        // and codec picks the encoders. The -y flag overwrites, and the call allows 60 s.
        val r = Ff.run(listOf(tools.ffmpeg.toString(), "-hide_banner", "-nostdin", "-v", "error",
            "-f", "lavfi", "-i", "testsrc=d=2:s=320x240:r=24000/1001", "-f", "lavfi", "-i", "sine=d=2",
            *codec, "-y", out.toString()), timeoutMs = 60_000)
        // r?.first is the exit code. A null result, which run gives on a timeout or a missing
        // program, also fails here.
        assertEquals(0, r?.first, "ffmpeg made $name")
        return out
    }

    @Test
    fun probeAndPeakReadWhatFfprobeSees() {
        val h264 = make("a.mp4", "-c:v", "libx264", "-c:a", "aac", "-metadata:s:a:0", "language=spa")
        val info = Ff.probe(tools, h264)!!
        // The clip is 2 s long, so the probe must fall within 0.1 s of that.
        assertEquals(2.0, info.duration, 0.1)
        val v = info.video!!
        assertEquals(listOf("h264", "320", "240"), listOf(v.codec, "${v.width}", "${v.height}"))
        // The frame rate is kept as an exact numerator and denominator rather than a rounded
        // double.
        assertEquals(24000 to 1001, v.fps)
        assertEquals(listOf("aac"), info.audio.map { it.codec })
        assertEquals("spa", info.audio[0].language)
        // The video is stream 0, so the only audio stream has index 1.
        assertEquals(1, info.audio[0].index)
        val peak = Ff.peak(tools, h264, info)
        // The peak is at least the average bitrate.
        assertTrue(info.bitrate > 0 && peak >= info.bitrate, "peak $peak, average ${info.bitrate}")
        // Without the average to fall back on, the packet scan alone gives about the same rate.
        val scanned = Ff.peak(tools, h264, info.copy(bitrate = 0))
        // With bitrate 0 there is no average to fall back on, so only the packet scan remains. The
        // scan must land between half and double the average.
        assertTrue(scanned > info.bitrate / 2 && scanned < info.bitrate * 2, "scan $scanned, average ${info.bitrate}")
        assertFalse(PlayRule.transcode(info, peak, 15.0))
        // The limit is compared in millions: peak / 2e6 is half the measured peak, so a limit
        // below the stream's rate forces a transcode.
        assertTrue(PlayRule.transcode(info, peak, peak / 2e6))

        val mpeg2 = make("b.ts", "-c:v", "mpeg2video", "-c:a", "ac3")
        val old = Ff.probe(tools, mpeg2)!!
        assertEquals("mpeg2video", old.video!!.codec)
        assertEquals("ac3", old.audio.single().codec)
        // The older codecs are transcoded even under the 15.0 limit that passed the h264 clip.
        assertTrue(PlayRule.transcode(old, Ff.peak(tools, mpeg2, old), 15.0))

        val junk = dir.resolve("c.mkv").also { Files.writeString(it, "not a video") }
        assertNull(Ff.probe(tools, junk))
        val none = MediaInfo(2.0, 123_000, null, emptyList())
        // When nothing can be scanned, peak returns the bitrate it was given, 123000 in both
        // cases.
        assertEquals(123_000, Ff.peak(tools, junk, none))
        assertEquals(123_000, Ff.peak(tools, junk, info.copy(bitrate = 123_000)))
    }

    @Test
    fun runDrainsTheOutputAndKillsOnTimeout() {
        // Three million bytes is more than a pipe buffer holds, so run must drain output while
        // waiting. The text and exit code 3 both come back intact.
        val big = Ff.run(listOf("sh", "-c", "head -c 3000000 /dev/zero | tr '\\0' x; exit 3"), timeoutMs = 20_000)
        assertEquals(3, big?.first)
        assertEquals(3_000_000, big!!.second.length)

        val pidFile = dir.resolve("pid")
        val t0 = System.nanoTime()
        // The shell writes its own pid, and exec makes sleep keep that pid, so the file names the
        // process the timeout must kill. run returns null on timeout.
        assertNull(Ff.run(listOf("sh", "-c", "echo $$ > $pidFile; exec sleep 30"), timeoutMs = 500))
        // The call must return within 10 s, well before the 30 s sleep ends.
        assertTrue(System.nanoTime() - t0 < 10_000_000_000L)
        val pid = Files.readString(pidFile).trim().toLong()
        // A short pause lets the killed process disappear before its state is checked.
        Thread.sleep(200)
        assertFalse(ProcessHandle.of(pid).map { it.isAlive }.orElse(false), "sleep $pid still alive")
        // A program that cannot be started also yields null instead of throwing.
        assertNull(Ff.run(listOf(dir.resolve("no-such-program").toString()), timeoutMs = 1_000))
    }

    @Test
    fun theEncoderProbeEndsAtLibx264() {
        assertEquals("libx264", tools.probeEncoder())
    }
}
