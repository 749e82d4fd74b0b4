package app.belnotia.home.rtc

import java.io.IOException
import java.nio.file.Files
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

@Timeout(60)
class RtcFileServerTest {

    private fun readAll(r: RtcReader, n: Int): ByteArray {
        val out = ByteArray(n)
        var got = 0
        while (got < n) {
            val k = r.read(out, got, n - got)
            if (k < 0) break
            got += k
        }
        return out.copyOf(got)
    }

    /** The reader gets the disk's bytes for any range, also after a seek that abandons a stream. */
    @Test
    fun readsRangesOverTheChannel() {
        val data = Random(7).nextBytes(3_000_000 + 123)
        val file = Files.createTempFile("rtc", ".bin").also { Files.write(it, data) }
        val server = RtcFileServer(file, chunk = 16 * 1024, high = 256 * 1024)
        RtcReader.connect({ server.answer(it, stun = emptyList()) }, stun = emptyList()).use { r ->
            assertTrue(r.ping() >= 0)
            r.open(1_000_000, 1_500_000)
            assertEquals(data.size.toLong(), r.size)
            // Half of this stream is left unread: its remaining frames must not leak into the next.
            assertArrayEquals(data.copyOfRange(1_000_000, 1_700_000), readAll(r, 700_000))
            r.open(17)
            assertArrayEquals(data.copyOfRange(17, data.size), readAll(r, data.size))
            // A range past the end is clipped to the file.
            r.open(data.size - 10L, 1000)
            assertArrayEquals(data.copyOfRange(data.size - 10, data.size), readAll(r, 1000))
            assertEquals(-1, r.read(ByteArray(1), 0, 1))

            // The server going away wakes a waiting read at once instead of after its timeout.
            r.open(0)
            readAll(r, 1)
            server.closeAll()
            val t = System.nanoTime()
            assertThrows(IOException::class.java) { while (true) if (r.read(ByteArray(65536), 0, 65536) < 0) break }
            assertTrue((System.nanoTime() - t) / 1_000_000 < 10_000)
        }
        Files.delete(file)
    }
}
