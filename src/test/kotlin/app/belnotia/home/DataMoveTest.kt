/*
 * Tests moving a home's data folder to a new place. Each test builds homes holding a state file
 * and a TLS identity, then runs the move in one of two ways: through the program's command line in
 * a child JVM, or by calling DataMove.move directly. The first test checks the output, the exit
 * codes, byte-equal copies and the retired marker. It then checks that a repeat says "already",
 * that a start from the retired folder exits 3, and that a later onward move leaves one active
 * home. The second test covers a conflict onto another active home, a failure on an unparsable
 * state file, and an empty source.
 */
package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class DataMoveTest {
    /**
     * JUnit gives each test a fresh directory, and every home, hint and bin folder is created
     * under it.
     */
    @TempDir lateinit var dir: Path

    /** A home with a serverId, one TV and its TLS identity, as a first run leaves it. */
    private fun home(name: String, id: String): Path {
        val d = Files.createDirectories(dir.resolve(name))
        // The state is written through StateStore.encode, so the file has the same form the
        // program writes. The id passed in is what the move output later names.
        Files.writeString(d.resolve("state.json"), StateStore.encode(State(id, listOf("/v"),
            listOf(Tv("Tele", "LG", "t".repeat(64), 1L, 2L)))))
        // Creating the TLS identity here means the folder holds it alongside state.json, so the
        // move has it to copy.
        Tls.loadOrCreate(d, id)
        return d
    }

    /** The program from the command line, in its own JVM with no ffmpeg on its PATH: output and exit code. */
    private fun cli(vararg args: String): Pair<String, Int> {
        // The child JVM uses the test run's own java binary and classpath, so it runs the same
        // compiled MainKt.
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // PATH is replaced by an empty bin folder, so a PATH search finds no ffmpeg and the run
        // prints "ffmpeg: none found".
        val p = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "app.belnotia.home.MainKt") + args)
            .apply { environment()["PATH"] = Files.createDirectories(dir.resolve("bin")).toString() }
            .redirectErrorStream(true).start()
        // Stderr is merged into stdout and read to its end before waitFor, so the child cannot
        // block on a full pipe.
        val out = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        return out to p.exitValue()
    }

    @Test
    fun `--migrate moves the identity and retires the source, --remember-ffmpeg drops a hint with nothing found`() {
        val src = home("src", "aaaa1111")
        val dst = dir.resolve("dst")
        val hint = Files.createDirectories(dir.resolve("hint"))
        // The stale hint points at a path that does not exist, and the test expects the hint file
        // to be gone once nothing is found.
        Files.writeString(hint.resolve(WinService.FFMPEG_HINT), "/old/ffmpeg")
        val (out, code) = cli("--migrate", src.toString(), dst.toString(), "--remember-ffmpeg", hint.toString())
        assertEquals(0, code, out)
        assertTrue(out.lines().any { it.startsWith("migrate: moved: server aaaa1111") }, out)
        assertTrue("ffmpeg: none found" in out.lines(), out)
        assertFalse(Files.exists(hint.resolve(WinService.FFMPEG_HINT)))
        // Every file in DataMove.FILES must match byte for byte, and the message f names any file
        // that differs.
        for (f in DataMove.FILES) assertArrayEquals(Files.readAllBytes(src.resolve(f)), Files.readAllBytes(dst.resolve(f)), f)
        // The source records where it went: retiredTo returns the destination path.
        assertEquals(dst.toString(), DataMove.retiredTo(src))
        // Again: nothing left to move. A start from the old folder is refused with exit 3.
        val again = cli("--migrate", src.toString(), dst.toString())
        assertEquals(0, again.second)
        assertTrue(again.first.startsWith("migrate: already: "), again.first)
        // These flags turn off mDNS, updates and the router, so the run needs no network before it
        // refuses the retired folder.
        assertEquals(3, cli("--headless", "--no-mdns", "--no-update", "--no-router", "--data", src.toString()).second)
        // Moved on to a third folder, a move back toward dst leaves it retired: one live home.
        val third = dir.resolve("third")
        assertEquals(DataMove.Result.MOVED, DataMove.move(dst, third).result)
        // src is already retired, so a move from it reports NOTHING and dst stays retired.
        assertEquals(DataMove.Result.NOTHING, DataMove.move(src, dst).result)
        assertTrue(DataMove.retired(dst) && DataMove.active(third))
    }

    @Test
    fun `a move is refused onto another live home and fails on an unreadable one, leaving the source live`() {
        val src = home("src", "aaaa1111")
        val other = home("other", "bbbb2222")
        val conflict = DataMove.move(src, other)
        // The result and its exit code are compared as one pair.
        assertEquals(DataMove.Result.CONFLICT to 2, conflict.result to conflict.result.exit)
        assertTrue(DataMove.active(src) && DataMove.active(other))
        // A lone "{" makes state.json unparsable, so the next move fails instead of copying.
        Files.writeString(src.resolve("state.json"), "{")
        val failed = DataMove.move(src, dir.resolve("new"))
        assertEquals(DataMove.Result.FAILED to 1, failed.result to failed.result.exit)
        assertFalse(DataMove.retired(src))
        // Neither folder exists, which counts as nothing to move rather than a failure.
        assertEquals(DataMove.Result.NOTHING, DataMove.move(dir.resolve("e1"), dir.resolve("e2")).result)
    }
}
