package app.belnotia.home

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.Timeout

/**
 * The program on a home network built of network namespaces by stubs/router/netns.sh (pc and tv on
 * a LAN behind the router stand-in, whose upstream is 203.0.113.2): mDNS between two machines, and
 * the router probe and mapping. Nothing is linked to the host's own network. Needs root and
 * iproute2; skipped without them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@Timeout(120)
class HomeLanTest {
    private val prefix = "bnt${ProcessHandle.current().pid() % 100_000}-"
    private val script = Paths.get("stubs/router/netns.sh").toAbsolutePath().toString()
    private val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
    private val running = CopyOnWriteArrayList<Proc>()

    /** A process inside a namespace, its output lines collected as they come. */
    private inner class Proc(ns: String, main: String, args: List<String>) {
        val lines = CopyOnWriteArrayList<String>()
        val p: Process = ProcessBuilder(listOf("ip", "netns", "exec", prefix + ns, "env", "COMPUTERNAME=Salon",
            java, "-cp", System.getProperty("java.class.path"), main) + args)
            .redirectErrorStream(true).start()
        init {
            running += this
            Thread { runCatching { p.inputStream.bufferedReader().forEachLine { lines += it } } }.apply { isDaemon = true }.start()
        }

        fun await(text: String): String {
            val until = System.currentTimeMillis() + 30_000
            while (true) {
                lines.firstOrNull { text in it }?.let { return it }
                assertTrue(System.currentTimeMillis() < until, "no «$text» in:\n${lines.joinToString("\n")}")
                Thread.sleep(50)
            }
        }

        /** SIGTERM, as a user's stop would be; the program's shutdown hook runs. */
        fun stop() {
            p.destroy()
            if (!p.waitFor(15, TimeUnit.SECONDS)) p.destroyForcibly().waitFor()
            running -= this
        }

        fun output(): String {
            assertTrue(p.waitFor(30, TimeUnit.SECONDS), "still running")
            running -= this
            return lines.joinToString("\n")
        }
    }

    private fun program(ns: String, vararg args: String) = Proc(ns, "app.belnotia.home.MainKt", args.toList())

    private fun command(vararg cmd: String): Int = ProcessBuilder(*cmd).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()

    /** A POST to the program's window API, from inside its namespace (loopback there). */
    private fun local(action: String, json: String) = assertEquals(0, command("ip", "netns", "exec", prefix + "pc",
        "curl", "-sf", "-o", "/dev/null", "-X", "POST", "-H", "X-Belnotia: 1", "-d", json,
        "http://127.0.0.1:47474/local/$action"), "POST /local/$action")

    private fun agent(data: Path, vararg more: String) = program("pc", "--data", "$data", "--port", "47474",
        "--headless", "--no-browser", "--no-update", *more).also { it.await("Belnotia en casa 0.2.1:") }

    @BeforeAll
    fun up() {
        val ok = runCatching { command(script, "up", prefix) == 0 }.getOrDefault(false)
        assumeTrue(ok, "cannot create network namespaces here (needs root and iproute2): skipped")
    }

    @AfterEach
    fun stopAll() = running.forEach { it.stop() }

    @AfterAll
    fun down() {
        runCatching { command(script, "down", prefix) }
    }

    /** The program announces itself on the LAN; a probe on the TV finds it; with --no-mdns nobody answers. */
    @Test
    fun mdnsAnnouncesAndProbeFindsIt() {
        val data = Files.createTempDirectory("lan")
        val pc = agent(data, "--no-router")
        pc.await("mDNS: answering for Salon on 1 network(s)")
        val id = Json.obj(Files.readString(data.resolve("state.json")))["serverId"]
        val found = program("tv", "--probe-mdns").output()
        assertTrue("mDNS: Salon at 192.168.77.10:47474, id $id" in found, found)
        pc.stop()

        agent(data, "--no-router", "--no-mdns")
        val none = program("tv", "--probe-mdns").output()
        assertTrue("mDNS: nobody answered for _belnotia._tcp.local" in none, none)
    }

    /**
     * The probe names the router and its external address and maps nothing; the signed-in program
     * maps its HTTPS port there, publishes the endpoint to the account, and removes the mapping on stop.
     */
    @Test
    fun routerProbeThenMappingAndRelease() {
        val router = Proc("router", "app.belnotia.stubs.router.RouterStubKt", emptyList())
        router.await("[router] IGD on http://192.168.77.1:49000/rootDesc.xml, external 203.0.113.2")

        val probe = program("pc", "--probe-router", "--port", "47474").output()
        assertTrue("UPnP routers: 192.168.77.1: 203.0.113.2" in probe, probe)
        assertTrue("router: 192.168.77.1; external IPv4: 203.0.113.2\n" in probe, probe)
        assertTrue(Regex("""IPv6: \[2001:db8:77:[0:]*:10]:47475""").containsMatchIn(probe), probe)
        assertFalse(router.lines.any { "mapped" in it }, "the probe made a mapping")

        val account = Proc("pc", "app.belnotia.stubs.account.AccountStubKt", listOf("--port", "47600"))
        account.await("stand-in account server")
        val pc = agent(Files.createTempDirectory("lan"), "--no-mdns", "--api", "http://127.0.0.1:47600")
        local("remote/start", """{"email":"ana@example.org","lang":"es"}""")
        val code = account.await("sign-in code for ana@example.org").substringAfterLast(' ')
        local("remote/verify", """{"email":"ana@example.org","code":"$code"}""")

        router.await("[router] mapped TCP 203.0.113.2:47475 -> 192.168.77.10:47475")
        assertTrue("203.0.113.2:47475" in account.await("[account] presence: PC"))
        pc.stop()
        router.await("[router] removed TCP 47475")
    }
}
