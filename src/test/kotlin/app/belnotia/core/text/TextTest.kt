package app.belnotia.core.text

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TextTest {

    @Test
    fun `folds text into match keys`() {
        assertEquals("la casa de papel", TextFold.matchKey("  La  Casa-de PAPEL! "))
        assertEquals("canon 2", TextFold.matchKey("Cañón ２"))
        assertEquals("disney plus", TextFold.matchKey("Disney+"))
        assertEquals("a b", TextFold.collapseWhitespace("  a \t b "))
        assertEquals("ecole", TextFold.fold("ÉCOLE"))
    }

    @Test
    fun `search filters by token prefixes and ranks by tiers`() {
        val tokens = SearchRank.tokens("Rob  Ro")
        assertEquals(listOf("rob", "ro"), tokens)
        assertTrue(SearchRank.matches("rob roy", tokens))
        assertFalse(SearchRank.matches("gilbert roy", tokens))
        assertFalse(SearchRank.matches("rob roy", emptyList()))
        val rob = SearchRank.tokens("rob")
        assertEquals(0, SearchRank.rank("rob roy", rob))
        assertEquals(1, SearchRank.rank("robert", rob))
        assertEquals(2, SearchRank.rank("rob roy", SearchRank.tokens("roy rob")))
        assertEquals(3, SearchRank.rank("the robert", rob))
    }
}
