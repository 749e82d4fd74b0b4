/*
 * Checks that I18n.tr shows the Spanish source with positional {n} placeholders filled in order,
 * and that I18n.page falls back to Spanish.
 */
package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class I18nTest {
    @Test
    fun `without a catalogue the Spanish source shows, with its arguments in place`() {
        assertEquals("«Tele» quiere ver tus vídeos. Código 1 2 3 4: pulsa para permitirla.",
            I18n.tr("«{0}» quiere ver tus vídeos. Código {1}: pulsa para permitirla.", "Tele", "1 2 3 4"))
        // Plain replacement: an apostrophe does not quote the placeholder as in MessageFormat.
        assertEquals("l'a", I18n.tr("l'{0}", "a"))
        // With French preferred and no catalogue loaded, the page still comes back as lang es with
        // an empty strings map.
        assertEquals(mapOf("lang" to "es", "strings" to emptyMap<String, Any?>()), Json.obj(I18n.page("fr-FR,fr;q=0.9,es;q=0.8")))
    }
}
