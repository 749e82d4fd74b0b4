package app.belnotia.core.update

import app.belnotia.core.update.UpdatePolicy.Decision
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class UpdatePolicyTest {
    private val r = AppRelease(20, "2.0", "https://dl.appvendor.example/app-20.apk", "a".repeat(64), 10_000, 15,
        mapOf("pt-br" to "Notas", "en" to "Notes", "es" to " "))

    @Test
    fun offerForcedOrNone() {
        assertEquals(Decision.Offer, UpdatePolicy.decide(18, r, 0, 1_000))
        assertEquals(Decision.None, UpdatePolicy.decide(18, r, laterUntilMs = 2_000, nowMs = 1_000))
        assertEquals(Decision.Forced, UpdatePolicy.decide(14, r, laterUntilMs = 2_000, nowMs = 1_000))
        assertEquals(Decision.None, UpdatePolicy.decide(20, r, 0, 1_000))
        assertEquals(Decision.None, UpdatePolicy.decide(1, null, 0, 1_000))
        // Releases that fail a gate count as nothing published, even when they would force.
        for (bad in listOf(r.copy(sha256 = "A".repeat(64)), r.copy(size = 0), r.copy(minVersionCode = 21),
            r.copy(apk = "http://appvendor.example/a.apk"), r.copy(apk = "https://evilappvendor.example/a.apk"),
            r.copy(apk = "https://appvendor.example:8443/a.apk"), r.copy(apk = "https://x@appvendor.example/a.apk")))
            assertEquals(Decision.None, UpdatePolicy.decide(1, bad, 0, 1_000), bad.toString())
        assertTrue(UpdatePolicy.ownUrl("https://appvendor.example:443/a"))
    }

    @Test
    fun dueDailyAndNotesByLanguage() {
        assertTrue(UpdatePolicy.due(0, 5))
        assertFalse(UpdatePolicy.due(1_000, 1_000 + UpdatePolicy.CHECK_EVERY_MS - 1))
        assertTrue(UpdatePolicy.due(1_000, 1_000 + UpdatePolicy.CHECK_EVERY_MS))
        assertTrue(UpdatePolicy.due(1_000, 500))
        assertEquals("Notas", UpdatePolicy.notesFor(r, "pt-BR"))
        assertEquals("Notes", UpdatePolicy.notesFor(r, "es"))
        assertNull(UpdatePolicy.notesFor(r.copy(notes = mapOf("es" to " ")), "fr"))
    }
}
