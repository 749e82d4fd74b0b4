/*
 * Checks how a locale tag resolves to one of the shipped translation codes, and which plural
 * category a count selects in several languages. pick always yields a code and falls back to en.
 * match returns null when nothing fits.
 */
package app.belnotia.core.i18n

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class AppLanguageTest {
    private val all = listOf("en", "es", "es-419", "pt", "pt-br", "no", "ru")

    @Test
    fun tagsResolveToShippedCodes() {
        // Underscores and case are normalised. es_MX goes to es-419 when that code is shipped and
        // to es otherwise, while es-ES stays es.
        assertEquals("es-419", AppLanguage.pick("es_MX", all))
        assertEquals("es", AppLanguage.pick("es-ES", all))
        assertEquals("es", AppLanguage.pick("es-MX", listOf("en", "es")))
        assertEquals("pt-br", AppLanguage.pick("PT-br", all))
        assertEquals("pt", AppLanguage.pick("pt-PT", all))
        // Portuguese falls back to the other variant when only that one is shipped.
        assertEquals("pt-br", AppLanguage.pick("pt-PT", listOf("pt-br")))
        // nb is folded into no, and a script subtag such as Cyrl is ignored.
        assertEquals("no", AppLanguage.pick("nb-NO", all))
        assertEquals("ru", AppLanguage.pick("ru-Cyrl-RU", all))
        assertEquals("en", AppLanguage.pick("de-DE", all))
        assertNull(AppLanguage.match("de", all))
    }

    @Test
    fun pluralCategories() {
        fun forms(code: String, vararg n: Int) = n.map { AppLanguage.pluralForm(code, it) }
        // For Russian, 11 is many even though it ends in 1, and -21 is treated like 21.
        assertEquals(listOf("one", "few", "many", "many", "few", "one"), forms("ru", 1, 3, 5, 11, 22, -21))
        assertEquals(listOf("many", "one", "few", "many", "few"), forms("pl", 0, 1, 2, 12, 22))
        // In Romanian, 0 and 101 are few while 20 is other.
        assertEquals(listOf("few", "one", "other", "few"), forms("ro", 0, 1, 20, 101))
        // French counts 0 as one, while Spanish counts it as other.
        assertEquals(listOf("one", "one", "other"), forms("fr", 0, 1, 2))
        assertEquals(listOf("one", "few", "other"), forms("cs", 1, 4, 5))
        assertEquals(listOf("other", "one", "other"), forms("es", 0, 1, 2))
    }
}
