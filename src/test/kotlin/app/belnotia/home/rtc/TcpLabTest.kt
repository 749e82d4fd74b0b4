package app.belnotia.home.rtc

import app.belnotia.core.home.RtcLink
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

@Timeout(90)
class TcpLabTest {
    private fun run(ways: RtcLink.Ways): String {
        val was = System.out
        val out = ByteArrayOutputStream()
        System.setOut(PrintStream(out, true))
        try { tcpLab(null, null, rounds = 2, mb = 3, late = 200, trace = false, ways = ways) } finally { System.setOut(was) }
        return out.toString().also { print(it) }
    }

    @Test
    fun punchesAndMovesTheFile() {
        val tcp = run(RtcLink.Ways.TCP)
        assertEquals(2, Regex("connected in \\d+ ms by tcp").findAll(tcp).count())
        assertEquals(2, Regex("3 MB in .* Mbit/s \\(same bytes\\)").findAll(tcp).count())
    }
}
