package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** `--service`, as the Windows service wrapper starts it, in its own JVM. */
class ServiceTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the service keeps its own folder, runs only a vetted ffmpeg and stops when its input ends`() {
        // ProgramData and APPDATA point into the temp folder: the service must use the first only.
        val data = dir.resolve("pd").resolve("Belnotia en casa")
        // The remembered hint names a folder with both tools; off Windows FfTrust cannot read its
        // access lists, so the service must refuse it (and never look on the PATH).
        val ff = Files.createDirectories(dir.resolve("ff"))
        listOf("ffmpeg", "ffprobe").forEach { Files.createFile(ff.resolve(it)) }
        Files.createDirectories(data)
        Files.writeString(data.resolve(WinService.FFMPEG_HINT), ff.toString())
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val app = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "app.belnotia.home.MainKt",
            "--service", "--no-mdns", "--no-update", "--no-router",
            "--folder", Files.createDirectories(dir.resolve("videos")).toString(), "--port", "0")
            .apply { environment()["ProgramData"] = dir.resolve("pd").toString(); environment()["APPDATA"] = dir.resolve("ad").toString() }
            .redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start()
        try {
            for (i in 0 until 300) if (!Files.exists(data.resolve("port")) && app.isAlive) Thread.sleep(100)
            assertTrue(Files.exists(data.resolve("port")), Files.readString(dir.resolve("out")))
            val port = Files.readString(data.resolve("port")).trim().toInt()
            val status = Json.obj(URI("http://127.0.0.1:$port/local/status").toURL().readText())
            assertEquals(true, status["service"])
            assertEquals(mapOf("found" to false, "refused" to true), status["ffmpeg"])
            assertFalse(Files.exists(dir.resolve("ad")))
            // The wrapper stops the service by closing its standard input.
            app.outputStream.close()
            assertTrue(app.waitFor(30, TimeUnit.SECONDS))
            assertEquals(0, app.exitValue())
            assertTrue("service: asked to stop" in Files.readString(data.resolve("log.txt")))
        } finally {
            app.destroy()
            app.waitFor(30, TimeUnit.SECONDS)
        }
    }
}
