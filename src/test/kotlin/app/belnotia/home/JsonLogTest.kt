/*
 * Tests two helpers. Json.obj turns a JSON object into a map and gives an empty map for anything
 * else. Log keeps an in-memory tail of its lines and, once Log.to sets a file, also appends each
 * line to it.
 */
package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class JsonLogTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `obj reads a request body and gives an empty map for a blank or broken one`() {
        // Whole numbers come back as Long, and the escaped backslash as a single one.
        assertEquals(mapOf("path" to "C:\\V", "on" to true, "n" to 3L), Json.obj("""{"path":"C:\\V","on":true,"n":3}"""))
        // Each case is blank, unfinished, a non-object top level, null or not JSON at all; the
        // input doubles as the assertion message.
        for (bad in listOf("", "  ", "{", "[1,2]", "\"x\"", "{\"a\":}", "null", "garbage")) {
            assertEquals(emptyMap<String, Any?>(), Json.obj(bad), bad)
        }
    }

    @Test
    fun `the log keeps the last 200 lines and appends to its file once set`() {
        val file = dir.resolve("log.txt")
        Log.to(file)
        repeat(250) { Log.info("line $it") }
        val tail = Log.tail()
        assertEquals(200, tail.size)
        assertTrue(tail.first().endsWith("line 50"))
        assertTrue(tail.last().endsWith("line 249"))
        val written = Files.readAllLines(file)
        assertEquals(250, written.size)
        assertTrue(written.last().contains("INFO") && written.last().endsWith("line 249"))
    }
}
