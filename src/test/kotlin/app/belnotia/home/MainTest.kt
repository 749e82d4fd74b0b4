/*
 * Runs the program's main class in a child JVM with the test's classpath. The options turn off
 * browser, mDNS, update and router and ask for port 0. The first copy must write data/port plus
 * its log, state and TLS key and certificate files. Its /info must answer over HTTP with the
 * state's serverId and the certificate fingerprint, and its TLS port must serve the same route. A
 * second copy on the same data folder exits with 0 and leaves the first running. A data folder
 * holding moved.json makes the program exit with 3 without writing a port file.
 */
package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** The program as started from the command line, in its own JVM. */
class MainTest {
    @TempDir lateinit var dir: Path

    private fun run(data: Path, name: String): Process {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // Output and errors go to <name>.out in the temp folder, which the port assertion prints
        // when startup fails.
        return ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "app.belnotia.home.MainKt",
            "--headless", "--no-browser", "--no-mdns", "--no-update", "--no-router",
            "--data", data.toString(), "--folder", dir.resolve("videos").toString(), "--port", "0")
            .redirectErrorStream(true).redirectOutput(dir.resolve("$name.out").toFile()).start()
    }

    @Test
    fun `starts once per data folder, and not from a retired one`() {
        Files.createDirectories(dir.resolve("videos"))
        val data = dir.resolve("data")
        val first = run(data, "first")
        try {
            val portFile = data.resolve("port")
            // Waits up to 30 s (300 × 100 ms) for the port file, and stops waiting early if the
            // process has died.
            for (i in 0 until 300) if (!Files.exists(portFile) && first.isAlive) Thread.sleep(100)
            assertTrue(Files.exists(portFile), Files.readString(dir.resolve("first.out")))
            for (f in listOf("log.txt", "state.json", "tls-key.der", "tls-cert.der")) assertTrue(Files.exists(data.resolve(f)), f)
            val port = Files.readString(portFile).trim().toInt()
            val info = Json.obj(URI("http://127.0.0.1:$port/belnotia/v1/info").toURL().readText())
            assertEquals(StateStore.decode(Files.readString(data.resolve("state.json")))!!.serverId, info["id"])
            assertEquals(Tls.fingerprintOf(Files.readAllBytes(data.resolve("tls-cert.der"))), info["fp"])
            // The same routes over HTTPS, with the certificate whose SHA-256 is the pin /info gives.
            var seen: X509Certificate? = null
            // Accepts any certificate but records the leaf, so its fingerprint can be compared
            // with the pin from /info rather than relying on a trust store.
            val pin = object : X509TrustManager {
                override fun checkServerTrusted(chain: Array<X509Certificate>, auth: String) { seen = chain[0] }
                override fun checkClientTrusted(chain: Array<X509Certificate>, auth: String) = Unit
                override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
            }
            val https = URI("https://127.0.0.1:${info["tls"]}/belnotia/v1/info").toURL().openConnection() as HttpsURLConnection
            https.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pin), null) }.socketFactory
            // Hostname checking is off; the fingerprint comparison below is what ties the
            // connection to the program's certificate.
            https.hostnameVerifier = HostnameVerifier { _, _ -> true }
            assertEquals(info["id"], Json.obj(String(https.inputStream.readBytes()))["id"])
            assertEquals(info["fp"], Tls.fingerprintOf(seen!!.encoded))
            // A second copy on the same folder only points at the first one.
            val second = run(data, "second")
            assertTrue(second.waitFor(60, TimeUnit.SECONDS))
            assertEquals(0, second.exitValue())
            assertTrue(first.isAlive)
        } finally {
            first.destroy()
            first.waitFor(30, TimeUnit.SECONDS)
        }
        val moved = Files.createDirectories(dir.resolve("moved"))
        Files.writeString(moved.resolve("moved.json"), """{"to":"D:\\Belnotia"}""")
        val refused = run(moved, "moved")
        assertTrue(refused.waitFor(60, TimeUnit.SECONDS))
        assertEquals(3, refused.exitValue())
        assertTrue(!Files.exists(moved.resolve("port")))
    }
}
