package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * A normal (not headless) run on its own Xvfb display with trayer as the tray host (Debian packages
 * xvfb, trayer, xdotool and x11-utils): the icon sits in the tray, a pairing request pops a balloon,
 * and the menu's last item quits the program in order.
 */
class TrayTest {
    @TempDir lateinit var dir: Path
    private val started = mutableListOf<Process>()

    private var x = emptyMap<String, String>()

    private fun start(vararg cmd: String, out: String? = null) =
        ProcessBuilder(*cmd).apply { environment().putAll(x) }.redirectErrorStream(true)
            .redirectOutput(out?.let { ProcessBuilder.Redirect.to(dir.resolve(it).toFile()) } ?: ProcessBuilder.Redirect.DISCARD)
            .start().also { started += it }

    private fun tree() = ProcessBuilder("xwininfo", "-root", "-tree").apply { environment().putAll(x) }
        .start().inputStream.bufferedReader().readText()

    /** Width, height, left and top of the first window whose line names [name]. */
    private fun geometry(name: String) = tree().lines().firstOrNull { name in it }
        ?.let { Regex("""(\d+)x(\d+)\+-?\d+\+-?\d+\s+\+(-?\d+)\+(-?\d+)""").find(it)?.destructured }
        ?.let { (w, h, l, t) -> listOf(w.toInt(), h.toInt(), l.toInt(), t.toInt()) }

    private fun click(left: Int, top: Int, button: Int) =
        start("xdotool", "mousemove", "$left", "$top", "click", "$button").waitFor(10, TimeUnit.SECONDS)

    private fun until(what: String, secs: Int = 30, test: () -> Boolean) {
        val end = System.nanoTime() + secs * 1_000_000_000L
        while (!test()) { check(System.nanoTime() < end) { "no $what\n" + tree() + runCatching { Files.readString(dir.resolve("trayer.out")) }.getOrNull() }; Thread.sleep(100) }
    }

    @Test
    fun `the icon shows pairing balloons and quits from its menu`() {
        // Xvfb picks a free display itself and prints its number.
        val xvfb = ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "800x600x24")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start().also { started += it }
        val display = ":" + xvfb.inputStream.bufferedReader().readLine().trim()
        x = mapOf("DISPLAY" to display)
        try {
            start("trayer", "--edge", "top", "--align", "right", "--widthtype", "request", "--height", "32", out = "trayer.out")
            until("tray host") { "\"panel\"" in tree() }
            val data = dir.resolve("data")
            val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
            val app = start(java, "-cp", System.getProperty("java.class.path"), "app.belnotia.home.MainKt",
                "--no-browser", "--no-mdns", "--no-update", "--no-router", "--data", data.toString(),
                "--folder", Files.createDirectories(dir.resolve("videos")).toString(), "--port", "0", out = "app.out")
            until("port file", 60) { Files.exists(data.resolve("port")) || !app.isAlive }
            // The icon is embedded in the tray host: its frame starts as a 1x1 top-level window and
            // takes the tray's size once trayer has reparented it, which is when show() returns.
            until("tray icon") { (geometry("JavaEmbeddedFrame")?.get(0) ?: 0) > 1 }

            // A TV asks to pair and reveals its nonce: the code is known, and a balloon shows it.
            val port = Files.readString(data.resolve("port")).trim().toInt()
            val http = HttpClient.newHttpClient()
            fun post(path: String, body: String) = Json.obj(http.send(HttpRequest.newBuilder(
                URI("http://127.0.0.1:$port${BelnotiaHome.API}$path")).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body())
            val nonce = BelnotiaHome.newPairNonce(Random)
            val id = post("/pair", Json.write(mapOf("device" to "Tele", "model" to "t", "commit" to BelnotiaHome.pairCommit(nonce))))["request"]
            assertEquals("waiting", post("/pair/$id", Json.write(mapOf("nonce" to nonce)))["state"])
            until("balloon") { "XLabelPeer" in tree() }

            // Right-click opens the menu (near the icon's top edge, clear of the balloon that hangs
            // from its middle); its last item is "Cerrar Belnotia en casa".
            val (w, _, l, t) = geometry("JavaEmbeddedFrame")!!
            click(l + w / 2, t + 3, 3)
            until("menu") { geometry("XPopupMenuPeer") != null }
            val (mw, mh, ml, mt) = geometry("XPopupMenuPeer")!!
            click(ml + mw / 2, mt + mh - 8, 1)
            assertTrue(app.waitFor(30, TimeUnit.SECONDS), Files.readString(dir.resolve("app.out")))
            assertEquals(0, app.exitValue())
        } finally {
            started.reversed().forEach { it.destroy(); it.waitFor(10, TimeUnit.SECONDS) }
        }
    }
}
