/*
 * Checks that findForService refuses a hint folder holding empty ffmpeg and ffprobe files when the
 * trust has no reference folder: it returns null and records the folder.
 */
package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class FfToolsTest {
    @Test
    fun theServiceRecordsTheFolderItRefuses(@TempDir dir: Path) {
        val bin = Files.createDirectories(dir.resolve("ff"))
        Files.writeString(bin.resolve("ffmpeg"), "")
        Files.writeString(bin.resolve("ffprobe"), "")
        val refused = mutableListOf<Path>()
        // No reference folder: nothing is trusted, so the hint's tools are refused.
        assertNull(FfTools.findForService(bin, FfTrust(reference = { null }), refused))
        // The refused list holds the absolute form of the folder that was passed in.
        assertEquals(listOf(bin.toAbsolutePath()), refused)
    }
}
