package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.security.Signature

class TlsTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the identity is kept on disk and pinned by the SHA-256 of its certificate`() {
        val made = Tls.loadOrCreate(dir, "srv1")
        assertEquals(Tls.fingerprintOf(Files.readAllBytes(dir.resolve("tls-cert.der"))), made.fingerprint)
        assertTrue(made.fingerprint.matches(Regex("[0-9a-f]{64}")))
        assertTrue(made.certificate.subjectX500Principal.name.contains("srv1"))

        val again = Tls.loadOrCreate(dir, "srv1")
        assertEquals(made.fingerprint, again.fingerprint)
        assertArrayEquals(made.key.encoded, again.key.encoded)

        // The key signs as rtc/RtcHost does, and the certificate's key verifies it.
        val data = "proof".toByteArray()
        val sig = Signature.getInstance("SHA256withECDSAinP1363Format").apply { initSign(again.key); update(data) }.sign()
        assertTrue(Signature.getInstance("SHA256withECDSAinP1363Format").apply { initVerify(made.certificate); update(data) }.verify(sig))
        assertEquals("TLS", again.sslContext().protocol)
    }
}
