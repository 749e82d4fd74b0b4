/*
 * Starts the program in a child JVM with the same options as MainTest, opens its root page in
 * headless Chromium through chromedriver, and drives the page while checking the effects through
 * the HTTP API. ask plays a TV that pairs, library reads the TV-side library with a bearer token,
 * and until polls a condition for up to 15 s. PER_CLASS gives the tests one shared program and
 * browser, so BeforeAll and AfterAll are instance methods and whatever one test leaves stays for
 * the next. The whole class is skipped when the chromedriver binary is absent.
 */
package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.openqa.selenium.By
import org.openqa.selenium.WebDriver
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeDriverService
import org.openqa.selenium.chrome.ChromeOptions
import java.io.File
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** The desktop window's page in headless Chromium, against the program started as a user would. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PageTest {
    /**
     * Created once at construction, which PER_CLASS makes a single instance; stop deletes it.
     */
    private val dir: Path = Files.createTempDirectory("page")
    private lateinit var program: Process
    private lateinit var page: WebDriver
    private var port = 0
    private val http = HttpClient.newHttpClient()

    @BeforeAll
    fun start() {
        // The assumption skips the class instead of failing it when the driver binary is missing.
        assumeTrue(File("/usr/bin/chromedriver").exists(), "needs Debian's chromium and chromium-driver")
        Files.createDirectories(dir.resolve("videos"))
        // A 4 KB file under more/Películas, outside the --folder given at start, is the one the
        // folder-picking steps add later.
        Files.write(Files.createDirectories(dir.resolve("more/Películas")).resolve("Origen (2010).mkv"), ByteArray(4096))
        val data = dir.resolve("data")
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        program = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "app.belnotia.home.MainKt",
            "--headless", "--no-browser", "--no-mdns", "--no-update", "--no-router",
            "--data", data.toString(), "--folder", dir.resolve("videos").toString(), "--port", "0")
            .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start()
        val portFile = data.resolve("port")
        // Waits up to 30 s for the port file; if the program died first, readString below throws
        // and setup fails.
        for (i in 0 until 300) if (!Files.exists(portFile) && program.isAlive) Thread.sleep(100)
        port = Files.readString(portFile).trim().toInt()
        // The user data directory sits in the temp folder, so the browser profile is removed with
        // it in stop.
        val options = ChromeOptions().setBinary("/usr/bin/chromium").addArguments("--headless=new", "--no-sandbox",
            "--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
            "--disable-component-update", "--disable-sync", "--user-data-dir=" + Files.createDirectories(dir.resolve("chromium")))
        page = ChromeDriver(ChromeDriverService.Builder().usingDriverExecutable(File("/usr/bin/chromedriver")).build(), options)
        page.get("http://localhost:$port/")
    }

    @AfterAll
    fun stop() {
        // The isInitialized checks cover a setup cut short by the assumption or by a failure.
        if (::page.isInitialized) page.quit()
        if (::program.isInitialized) { program.destroy(); program.waitFor(30, TimeUnit.SECONDS) }
        dir.toFile().deleteRecursively()
    }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Exceptions from ok, such as a missing element, count as false and the wait goes on;
        // after 15 s check throws IllegalStateException naming what was awaited.
        while (!runCatching(ok).getOrDefault(false)) {
            check(System.currentTimeMillis() < end) { "waited for $what" }
            Thread.sleep(100)
        }
    }

    private fun click(css: String) = page.findElement(By.cssSelector(css)).click()
    private fun shown(id: String) = page.findElement(By.id(id)).text

    private fun send(method: String, path: String, body: String? = null, vararg headers: String): HttpResponse<String> {
        val b = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        if (headers.isNotEmpty()) b.headers(*headers)
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString())
    }

    /** A TV asks to pair and reveals its nonce; gives the request id and the code it shows. */
    private fun ask(device: String): Pair<String, String> {
        // The TV first sends only pairCommit(nonce) and reveals the nonce afterwards at
        // /pair/{id}. The code is then computed from the server's fingerprint and id, the nonce
        // and the request id, as a TV would.
        val nonce = BelnotiaHome.newPairNonce(Random)
        val open = send("POST", BelnotiaHome.API + "/pair", Json.write(mapOf("device" to device, "model" to "test",
            "commit" to BelnotiaHome.pairCommit(nonce))))
        val id = Json.obj(open.body())["request"] as String
        assertEquals(200, send("POST", BelnotiaHome.API + "/pair/$id", Json.write(mapOf("nonce" to nonce))).statusCode())
        val info = Json.obj(send("GET", BelnotiaHome.API + "/info").body())
        return id to BelnotiaHome.pairCodeFor(info["fp"] as String?, info["id"] as String, nonce, id)
    }

    /**
     * Reading the library with the token shows pairing and folder changes from the TV side.
     */
    private fun library(token: String) =
        send("GET", BelnotiaHome.API + "/library", null, "Authorization", "Bearer $token").body()

    @Test
    fun `the page shows the status, pairs TVs, adds and removes folders, and switches a TV's control`() {
        // The version string and the --folder path must both appear before anything is clicked.
        until("the status") { shown("pc").contains("0.2.1") && shown("folders").contains(dir.resolve("videos").toString()) }

        // A pairing shows the code the TV shows; one is approved at the page, another denied.
        val (id, code) = ask("Salón")
        // The page shows the code with a space between characters, so the expected text is joined
        // the same way.
        until("the request") { shown("pending").contains(code.toList().joinToString(" ")) }
        // Button 0 of a pending entry approves it; button 2, used below, denies it.
        page.findElements(By.cssSelector("#pending li[data-request='$id'] button"))[0].click()
        until("the TV") { shown("tvs").contains("Salón") }
        // Once approved, polling the request hands the TV its token.
        val token = Json.obj(send("GET", BelnotiaHome.API + "/pair/$id").body())["token"] as String
        val (other, _) = ask("Cocina")
        until("the second request") { page.findElements(By.cssSelector("#pending li[data-request='$other']")).isNotEmpty() }
        page.findElements(By.cssSelector("#pending li[data-request='$other'] button"))[2].click()
        // A denied request answers 403 when the TV polls it.
        until("the refusal") { send("GET", BelnotiaHome.API + "/pair/$other").statusCode() == 403 }
        assertTrue(!shown("tvs").contains("Cocina"))

        // A folder picked through the browser shows its videos to the TV; removing it takes them away.
        page.findElement(By.id("add-path")).sendKeys(dir.resolve("more").toString())
        click("#browse-open")
        until("the sub-folder") { page.findElements(By.cssSelector("#browse-list button.folder")).any { it.text == "Películas" } }
        page.findElements(By.cssSelector("#browse-list button.folder")).first { it.text == "Películas" }.click()
        until("the way in") { shown("browse-here").endsWith("Películas") }
        click("#browse-pick")
        click("#add button[type=submit]")
        // The wait covers the library walking the new folder before the TV can see its video.
        until("the video") { library(token).contains("Origen") }
        val added = dir.resolve("more/Películas").toString()
        // Rows are matched by their data-path attribute, and the last button in a row removes that
        // folder.
        page.findElements(By.cssSelector("#folders li")).first { it.getAttribute("data-path") == added }
            .findElements(By.tagName("button")).last().click()
        until("the video to go") { !library(token).contains("Origen") }

        // The TV's power control is switched on, then the TV is removed.
        click("#tvs input.control")
        // The switch is confirmed through /local/status, whose tvs list carries a control flag for
        // each TV.
        until("control") { Json.obj(send("GET", "/local/status").body()).let { s ->
            (s["tvs"] as List<*>).any { (it as Map<*, *>)["control"] == true } } }
        page.findElements(By.cssSelector("#tvs li button")).last().click()
        // Removing the TV revokes its token, so the library then answers 401.
        until("the TV to go") { send("GET", BelnotiaHome.API + "/library", null, "Authorization", "Bearer $token").statusCode() == 401 }
    }

    @Test
    fun `the page opens the licences, a licence text and the log`() {
        // Waits only for some status text, so it does not depend on the other test's pairings or
        // folders.
        until("the status") { shown("pc").isNotEmpty() }
        click("#licenses-open")
        until("the list") { shown("licenses").contains("Kotlin Standard Library") }
        click("#licenses button.license-file")
        until("the text") { shown("license-text").contains("Apache License") }
        click("#log-open")
        until("the log") { shown("log").contains("Belnotia en casa 0.2.1") }
    }

    @Test
    fun `a request without the header, from a foreign origin or for a foreign host is refused`() {
        // Without X-Belnotia, both a POST and a GET under /local are refused.
        assertEquals(403, send("POST", "/local/library/refresh", "{}").statusCode())
        assertEquals(403, send("GET", "/local/log").statusCode())
        // With the header, a foreign Origin is still refused, while the page's own localhost
        // origin is accepted.
        assertEquals(403, send("POST", "/local/library/refresh", "{}", "X-Belnotia", "1", "Origin", "http://evil.example").statusCode())
        assertEquals(200, send("POST", "/local/library/refresh", "{}", "X-Belnotia", "1", "Origin", "http://localhost:$port").statusCode())
        // A raw socket is used because HttpClient does not let a caller set the Host header; a
        // foreign Host gets 403 on the status line.
        Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().write("GET /local/status HTTP/1.1\r\nHost: evil.example\r\nConnection: close\r\n\r\n".toByteArray())
            assertTrue(s.getInputStream().bufferedReader().readLine().contains(" 403 "))
        }
    }
}
