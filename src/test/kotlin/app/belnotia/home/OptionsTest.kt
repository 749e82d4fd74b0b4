/*
 * Checks Options.parse. An unknown option is printed to System.err and skipped, --folder repeats
 * into a list and --migrate takes two paths. --service is a bare flag, and an option lacking its
 * value throws IllegalStateException.
 */
package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Paths

class OptionsTest {
    @Test
    fun `unknown options are reported and skipped, a missing value stops parsing`() {
        val err = ByteArrayOutputStream()
        val was = System.err
        // System.err is swapped for a buffer and restored in finally, so the warning can be read
        // even if parse throws.
        System.setErr(PrintStream(err, true, Charsets.UTF_8))
        val o = try {
            Options.parse(arrayOf("--bogus", "--port", "5", "--folder", "a", "--folder", "b", "--migrate", "x", "y", "--service"))
        } finally {
            System.setErr(was)
        }
        assertEquals("unknown option --bogus", err.toString(Charsets.UTF_8).trim())
        assertEquals(5, o.port)
        assertEquals(listOf("a", "b"), o.folders)
        assertEquals(Paths.get("x") to Paths.get("y"), o.migrate)
        assertTrue(o.service)
        assertEquals("--port needs a value", assertThrows<IllegalStateException> { Options.parse(arrayOf("--data", "d", "--port")) }.message)
    }
}
