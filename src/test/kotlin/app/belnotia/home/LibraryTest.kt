/*
 * Drives Library over a StateStore whose folders list it reads. After walkAndWait, snapshot holds
 * the videos found, per-folder stats and a generation string that also appears in the snapshot's
 * JSON bytes. The second test uses start, refresh and stop instead, with the walk on a background
 * thread, and polls the snapshot until it changes.
 */
package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class LibraryTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `walking the folders gives a snapshot with per-folder stats`() {
        val videos = Files.createDirectories(dir.resolve("videos"))
        Files.write(videos.resolve("Matrix (1999).mkv"), ByteArray(10))
        val show = Files.createDirectories(videos.resolve("Serie"))
        Files.write(show.resolve("Serie S01E01.mp4"), ByteArray(10))
        Files.write(show.resolve("Serie S01E02.mp4"), ByteArray(10))
        // The .txt file is not counted, so the three videos are the .mkv and the two .mp4
        // episodes.
        Files.writeString(videos.resolve("notas.txt"), "no es un vídeo")
        val missing = dir.resolve("gone").toString()

        val store = StateStore(dir.resolve("state.json"))
        store.update { it.copy(folders = listOf(videos.toString(), missing)) }
        val library = Library(store, "PC")
        library.walkAndWait()

        val snap = library.snapshot
        assertEquals(3, snap.videos.size)
        assertFalse(snap.truncated)
        val stats = snap.stats.associateBy { it.path }
        val v = stats.getValue(videos.toString())
        assertEquals(BelnotiaHome.rootId(videos.toString()), v.id)
        // Matrix (1999).mkv counts as one film, and the Serie folder with S01E01 and S01E02 counts
        // as one series of two episodes.
        assertEquals(listOf(true, 1, 1, 2), listOf(v.available, v.films, v.series, v.episodes))
        // A folder that does not exist still gets a stats entry, marked unavailable.
        assertFalse(stats.getValue(missing).available)
        assertTrue(String(snap.json).contains(snap.generation))

        // A new file changes the generation on the next walk.
        Files.write(videos.resolve("Otra.avi"), ByteArray(10))
        library.walkAndWait()
        assertEquals(4, library.snapshot.videos.size)
        assertNotEquals(snap.generation, library.snapshot.generation)
    }

    @Test
    fun `refresh walks again on the background thread`() {
        val store = StateStore(dir.resolve("state.json"))
        val library = Library(store, "PC")
        library.start()
        try {
            val videos = Files.createDirectories(dir.resolve("v"))
            Files.write(videos.resolve("Peli.mkv"), ByteArray(10))
            store.update { it.copy(folders = listOf(videos.toString())) }
            library.refresh()
            val until = System.currentTimeMillis() + 5_000
            // Polls for up to 5 s in 20 ms steps, because the new walk runs on the background
            // thread.
            while (library.snapshot.videos.size != 1 && System.currentTimeMillis() < until) Thread.sleep(20)
            assertEquals(1, library.snapshot.videos.size)
        } finally {
            library.stop()
        }
    }
}
