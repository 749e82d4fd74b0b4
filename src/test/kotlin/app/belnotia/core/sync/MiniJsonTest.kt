package app.belnotia.core.sync

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class MiniJsonTest {
    @Test
    fun roundTripKeepsOrderNumbersAndEscapes() {
        val text = """{"z":1,"a":[true,false,null,-2.5,1e3],"s":"a\"b\\c\n\u00e9\t","n":{},"l":[]}"""
        val v = MiniJson.parse(text) as Map<*, *>
        assertEquals(listOf("z", "a", "s", "n", "l"), v.keys.toList())
        assertEquals(1L, v["z"])
        assertEquals("a\"b\\c\né\t", v["s"])
        assertEquals("""{"z":1,"a":[true,false,null,-2.5,1000.0],"s":"a\"b\\c\né\t","n":{},"l":[]}""", MiniJson.write(v))
        // Nulls are written, control characters escaped, and the same map always gives the same text.
        assertEquals("""{"k":null,"c":"\u0001","i":[3,4]}""", MiniJson.write(mapOf("k" to null, "c" to "\u0001", "i" to listOf(3, 4L))))
        assertEquals(12345678901234L, MiniJson.parse(" 12345678901234 "))
    }

    @Test
    fun malformedTextThrows() {
        for (bad in listOf("", "{", "[1,]", "{\"a\":1,}", "01", "1.", "'a'", "{a:1}", "\"x", "[1] 2", "tru", "\"\u0001\"", "\"\\x\"")) {
            assertThrows(IllegalArgumentException::class.java, { MiniJson.parse(bad) }, bad)
        }
    }
}
