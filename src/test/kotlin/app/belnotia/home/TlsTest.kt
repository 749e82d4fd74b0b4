package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The pin as the TVs see it is MainTest's; the proof signed with the key is RtcHostTest's. */
class TlsTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the identity made on first start is the one loaded afterwards`() {
        val made = Tls.loadOrCreate(dir, "srv1")
        val again = Tls.loadOrCreate(dir, "srv1")
        assertEquals(made.fingerprint, again.fingerprint)
        assertArrayEquals(made.key.encoded, again.key.encoded)
    }
}
