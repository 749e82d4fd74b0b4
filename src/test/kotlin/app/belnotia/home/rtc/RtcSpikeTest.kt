/*
 * Runs RtcSpikeKt modes as separate JVMs inside a network namespace that belongs to this test run,
 * and judges each mode by regexes over the output file it writes. Per-class lifecycle lets setUp
 * and tearDown be instance methods that share the namespace name, the temporary folder and the
 * list of started processes. setUp creates the namespace and brings its loopback up, then encodes
 * a 320-second test video into films. TestPc starts a testpc and scrapes its serverId, pin, root
 * and token into the arguments for the TV check modes. run waits for a mode to exit with status 0,
 * and await polls output until a pattern shows.
 */
package app.belnotia.home.rtc

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.Timeout

/**
 * RtcSpike's modes as a user runs them: each in its own JVM through `main`, reading what it prints.
 * They run in a network namespace of the test's own, holding only its loopback, so the stand-in's
 * candidates and every address the checks try stay on 127.0.0.1 (needs root and iproute2).
 */
@Timeout(300)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RtcSpikeTest {
    /**
     * The pid keeps the namespace names of concurrent test JVMs apart. spike, drop and tearDown
     * all use this same name.
     */
    private val ns = "belnotia-rtc-${ProcessHandle.current().pid()}"
    private val dir: Path = Files.createTempDirectory("rtc-spike-test")
    private val films: Path = dir.resolve("films")
    /**
     * Every started process is kept here so tearDown can end the ones still running, such as serve
     * and testpc.
     */
    private val running = mutableListOf<Process>()

    /**
     * Returns the command's exit code after it ends, with its output thrown away.
     */
    private fun sh(vararg cmd: String) = ProcessBuilder(*cmd).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()

    @BeforeAll
    fun setUp() {
        // If the namespace cannot be made, the class's tests are skipped rather than failed. A new
        // namespace's loopback starts down, hence the next line.
        assumeTrue(sh("ip", "netns", "add", ns) == 0, "no network namespace (needs root and iproute2)")
        sh("ip", "netns", "exec", ns, "ip", "link", "set", "lo", "up")
        Files.createDirectories(films)
        // 320 s of a small picture that no TV plays as it is (MPEG-4 part 2), so /play recompresses.
        assertEquals(0, sh("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x180:rate=5", "-t", "320",
            "-c:v", "mpeg4", "-q:v", "10", films.resolve("film.mkv").toString()))
    }

    @AfterAll
    fun tearDown() {
        // Each process gets up to 10 s to exit before the namespace is deleted.
        running.forEach { it.destroy(); it.waitFor(10, TimeUnit.SECONDS) }
        sh("ip", "netns", "del", ns)
        dir.toFile().deleteRecursively()
    }

    /** Starts `RtcSpikeKt <args>` inside the namespace; its output goes to [name].out. */
    private fun spike(name: String, vararg args: String): Pair<Process, Path> {
        val out = dir.resolve("$name.out")
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // Wrapping the java command in ip netns exec puts the child JVM inside the namespace. It
        // reuses this JVM's own java binary and class path.
        val p = ProcessBuilder("ip", "netns", "exec", ns, java, "-cp", System.getProperty("java.class.path"),
            "app.belnotia.home.rtc.RtcSpikeKt", *args).redirectErrorStream(true).redirectOutput(out.toFile()).start()
        running += p
        return p to out
    }

    /**
     * Reads the whole file on each call, which can include a line still being written.
     */
    private fun printed(out: Path) = String(Files.readAllBytes(out))

    /** Runs a mode to its end and returns what it printed. */
    private fun run(name: String, vararg args: String): String {
        val (p, out) = spike(name, *args)
        val done = p.waitFor(120, TimeUnit.SECONDS)
        if (!done) p.destroyForcibly()
        val text = printed(out)
        // done is checked first so that exitValue is never called on a process still alive, where
        // it would throw.
        assertTrue(done && p.exitValue() == 0, "$name did not end well:\n$text")
        return text
    }

    /** Waits until [out] holds [what] while [p] lives; returns the output. */
    private fun await(p: Process, out: Path, what: Regex): String {
        val until = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < until) {
            val text = printed(out)
            if (what.containsMatchIn(text)) return text
            // A process that exited without printing the pattern stops the wait early instead of
            // letting it run the full 60 s.
            if (!p.isAlive) break
            Thread.sleep(100)
        }
        throw AssertionError("no $what in:\n${printed(out)}")
    }

    /** A running `testpc` and the arguments its printout gives the TV checks. */
    private inner class TestPc(port: Int, vararg extra: String) {
        val proc: Process
        val out: Path
        val stun: String?
        val args: Array<String>
        val signal = port

        init {
            // The port in the name keeps the output files of different TestPcs apart.
            val (p, o) = spike("testpc-$port", "testpc", "--folder", films.toString(), "--port", "$port", *extra)
            proc = p; out = o
            // With --tcp the line that appears is the ladder hint. Otherwise it is the signalling
            // line, and the trailing newline makes sure the whole line is there.
            val text = await(p, o, Regex(if ("--tcp" in extra) "ladder --tcp \\S+\\n" else "signalling 127\\.0\\.0\\.1:$port\\n"))
            fun field(k: String) = Regex("\\[testpc] $k (\\S+)").find(text)!!.groupValues[1]
            // null when no ladder line was printed, which is the case without --tcp.
            stun = Regex("ladder --tcp (\\S+)").find(text)?.groupValues?.get(1)
            assertEquals("$films", Regex("\\[testpc] root \\S+ = (.+)").find(text)!!.groupValues[1])
            // These arguments carry everything a TV check needs: the signalling URL, server id,
            // certificate pin and a file path with the root and token.
            args = arrayOf("--signal", "http://127.0.0.1:$port", "--server", field("serverId"), "--pin", field("pin"),
                "--path", "/belnotia/v1/file/${field("root")}/film.mkv?t=${field("token")}")
        }

        /**
         * The run name joins mode, port and option count, for example ladder-47490-6 for the
         * ladder check below.
         */
        fun check(mode: String, vararg opts: String) = run("$mode-$signal-${opts.size}", mode, *args, *opts)

        /** POST /rtc/drop from inside the namespace. */
        fun drop() = assertEquals(0, sh("ip", "netns", "exec", ns, "bash", "-c",
            "exec 3<>/dev/tcp/127.0.0.1/$signal; printf 'POST /rtc/drop HTTP/1.0\\r\\nContent-Length: 0\\r\\n\\r\\n' >&3; head -1 <&3"))
    }

    @Test
    fun serveAnswersOffersAndBenchReadsTheSameBytesAsTheDisk() {
        val file = dir.resolve("blob.bin").also { Files.write(it, Random.nextBytes(10_000_000)) }
        val (serve, log) = spike("serve", "serve", "--file", "$file", "--port", "47480")
        await(serve, log, Regex("spike on :47480 serving blob.bin \\(10 MB\\)"))
        // bench connects to serve over loopback, so the connect line must say tcp 127.0.0.1.
        val bench = run("bench", "bench", "--server", "http://127.0.0.1:47480", "--mb", "2", "--file", "$file")
        assertTrue(Regex("connected in \\d+ ms via tcp 127.0.0.1").containsMatchIn(bench), bench)
        assertTrue(Regex("round trip: median [\\d.]+ ms").containsMatchIn(bench), bench)
        // Exactly two channel lines are expected, each ending with the bytes matching the disk.
        assertEquals(2, Regex("channel: 2 MB in [\\d.]+ s = \\d+ Mbit/s \\(same bytes as the disk\\)").findAll(bench).count(), bench)
        assertTrue(Regex("seek: first byte median [\\d.]+ ms .*, 4 MB median \\d+ ms").containsMatchIn(bench), bench)
        assertTrue(Regex("http: +2 MB in").containsMatchIn(bench), bench)
        assertTrue("offer from" in printed(log))
    }

    @Test
    fun tcppunchRacesBothWaysThroughMain() {
        // tcppunch needs no running PC; it races both ways itself for one 2 MB round.
        val lab = run("tcppunch", "tcppunch", "--rounds", "1", "--mb", "2", "--ways", "both")
        assertTrue(Regex("round 1: connected in \\d+ ms by (tcp|webrtc)").containsMatchIn(lab), lab)
        assertTrue("round 1: 2 MB in" in lab && "(same bytes)" in lab, lab)
    }

    @Test
    fun tvChecksOverTheChannel() {
        val pc = TestPc(47490, "--pace", "40")
        // With --at 5 and --climb 3, the first segment comes at q1 and the next at q3, as the two
        // regexes check.
        val ladder = pc.check("ladder", "--at", "5", "--count", "1", "--climb", "3")
        assertTrue(Regex("probe \\(webrtc\\): \\d+ bytes in \\d+ ms").containsMatchIn(ladder), ladder)
        assertTrue(Regex("segment 5 at q1: 200, \\d+ KB .* in \\d+ ms").containsMatchIn(ladder), ladder)
        assertTrue(Regex("segment 6 at q3: 200, \\d+ KB").containsMatchIn(ladder), ladder)

        // Two drops, each while the link is up: the check counts both and no failed connection.
        val (r, rout) = spike("restarts", "restarts", *pc.args, "--at", "2", "--rounds", "4", "--pause", "1000")
        // Each drop waits until the named round is under way, so it lands while the link is up.
        await(r, rout, Regex("round 1: segment 2")); pc.drop()
        await(r, rout, Regex("round 3: segment 4")); pc.drop()
        assertTrue(r.waitFor(60, TimeUnit.SECONDS))
        assertTrue("RESULT 4 rounds, 2 lost, 0 failed connections" in printed(rout), printed(rout))
        // Two "dropping 1 connection(s)" lines show that each drop found exactly one connection to
        // close.
        assertEquals(2, Regex("dropping 1 connection\\(s\\)").findAll(printed(pc.out)).count())

        val mid = pc.check("midfilm", "--avg", "0.1", "--at", "10", "--plan", "3:20,3:1")
        assertTrue(Regex("RESULT moves: .*; waits for data while playing: \\d+ .*; round trips \\d+").containsMatchIn(mid), mid)
        // midfilm must have changed the PC's pace, which testpc reports in its own output.
        assertTrue("pace now 1.0 Mbit/s" in printed(pc.out))

        val fast = pc.check("faststart", "--rounds", "1")
        for (mode in listOf("after", "before", "warm"))
            assertTrue(Regex("round 1 $mode \\(webrtc\\): connect \\d+ ms.*segment 0 at q\\d: 200").containsMatchIn(fast), fast)
        assertTrue(Regex("\\[fast]   warm 0 0 0 \\d+ \\d+ \\d+ \\d+").containsMatchIn(fast), fast)

        val first = pc.check("playfirst", "--avg", "0.04", "--at", "5", "--rounds", "1", "--gap", "1")
        assertTrue(Regex("RESULT webrtc at 3.0 Mbit/s, slowest of 1: seek, first byte \\d+ ms; /info \\d+ ms; /play \\d+ ms; " +
            "master playlist \\d+ ms; rung playlist \\d+ ms; first segment \\d+ ms").containsMatchIn(first), first)
    }

    @Test
    fun tvChecksOverThePunchedTcp() {
        // With --tcp, testpc prints a ladder line whose address every check below passes back with
        // --tcp.
        val pc = TestPc(47491, "--tcp")
        val stun = pc.stun ?: throw AssertionError("testpc --tcp printed no STUN address")
        val ladder = pc.check("ladder", "--at", "5", "--count", "1", "--tcp", stun)
        assertTrue(Regex("connected to \\S+ by TCP").containsMatchIn(ladder), ladder)
        assertTrue(Regex("probe \\(tcp\\): \\d+ bytes").containsMatchIn(ladder), ladder)
        // With no --climb, segment 6 stays at q1.
        assertTrue(Regex("segment 6 at q1: 200, \\d+ KB").containsMatchIn(ladder), ladder)

        val fast = pc.check("faststart", "--rounds", "1", "--tcp", stun)
        for (mode in listOf("after", "before", "warm"))
            assertTrue(Regex("round 1 $mode \\(tcp\\): connect \\d+ ms.*segment 0 at q\\d: 200").containsMatchIn(fast), fast)

        val first = pc.check("playfirst", "--avg", "0.04", "--at", "5", "--rounds", "1", "--gap", "1", "--tcp", stun)
        assertTrue(Regex("RESULT tcp at 3.0 Mbit/s, slowest of 1: seek, first byte \\d+ ms").containsMatchIn(first), first)
    }
}
