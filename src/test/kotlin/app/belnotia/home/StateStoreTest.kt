/*
 * Checks the state file's JSON form and its life on disk. Encode and decode must round-trip a full
 * State, including non-ASCII folder names, quotes and backslashes, and decode gives null for text
 * that is not a state. A StateStore opened on a missing file reports its first run and writes the
 * file at once. Each update is saved straight away, so a second store on the same file loads an
 * equal state and no longer reports a first run.
 */
package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class StateStoreTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `encode and decode give back the same state`() {
        val s = State(
            "abc123", listOf("C:\\Vídeos", "/media/\"películas\""),
            listOf(Tv("Tele salón", "LG", "t".repeat(64), 1_700_000_000_000L, 1_700_000_500_000L, control = true),
                Tv("Móvil", "", "u".repeat(64), 1L, 2L)),
            Linked("ana@example.com", "tok"),
        )
        assertEquals(s, StateStore.decode(StateStore.encode(s)))
        // The account may be null, and that case must round-trip as well.
        assertEquals(s.copy(account = null), StateStore.decode(StateStore.encode(s.copy(account = null))))
        // Not a state: broken JSON, no serverId.
        assertNull(StateStore.decode("{"))
        assertNull(StateStore.decode("""{"folders":[]}"""))
    }

    @Test
    fun `first run makes an identity, updates are saved at once and survive a reload`() {
        val file = dir.resolve("state.json")
        val first = StateStore(file)
        assertTrue(first.firstRun)
        assertTrue(Files.isRegularFile(file))
        first.update { it.copy(folders = listOf("/v"), tvs = listOf(Tv("TV", "m", "k".repeat(64), 1, 2))) }
        // Written through a temporary file that does not stay behind.
        assertFalse(Files.exists(dir.resolve("state.json.tmp")))

        val again = StateStore(file)
        assertFalse(again.firstRun)
        assertEquals(first.get(), again.get())
    }
}
