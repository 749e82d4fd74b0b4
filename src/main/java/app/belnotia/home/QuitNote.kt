/*
 * Keeps a single persistent flag in a JSON file in the given directory.
 */
package app.belnotia.home

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.nio.file.Path

/** Remembers across restarts whether the first quit has already been told. */
object QuitNote {
    const val FILE = "tray.json"

    /** True only the first time: writes the mark right away. */
    fun firstTime(dir: Path): Boolean {
        val file = dir.resolve(FILE)
        // A missing or unreadable file counts as not told.
        val told = runCatching { Json.obj(Files.readString(file, UTF_8))["quitTold"] == true }.getOrDefault(false)
        if (told) return false
        // A failed write is ignored and still returns true, so the note shows again next launch.
        runCatching {
            Files.createDirectories(dir)
            Files.writeString(file, Json.write(mapOf("quitTold" to true)), UTF_8)
        }
        return true
    }
}
