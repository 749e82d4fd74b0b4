/*
 * Opens the installer for reading and returns the open channel, or null. It first walks from the
 * installer up through its parents and refuses any link or junction before the data directory.
 */
package app.belnotia.home

import com.sun.nio.file.ExtendedOpenOption
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes

object InstallerHold {
    fun open(exe: Path, dataDir: Path): FileChannel? = runCatching {
        val top = dataDir.toAbsolutePath().normalize()
        // Refuse links or junctions anywhere from the installer up to the data directory
        var p: Path? = exe.toAbsolutePath().normalize()
        while (p != null) {
            // NOFOLLOW_LINKS makes the attributes describe the entry itself, not the target it
            // points to.
            val a = Files.readAttributes(p, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            if (a.isSymbolicLink || a.isOther) {
                Log.warn("update: " + p + " is a link or a junction: the installer is not run")
                return null
            }
            // The walk stops at the data directory or at the first path outside it, so parents
            // above the data directory are never checked.
            if (p == top || !p.startsWith(top)) break
            p = p.parent
        }
        val options = mutableSetOf<OpenOption>(StandardOpenOption.READ)
        // On Windows, keep others from writing or deleting the file while it is held
        if (System.getProperty("os.name").startsWith("Windows")) {
            options.add(ExtendedOpenOption.NOSHARE_WRITE)
            options.add(ExtendedOpenOption.NOSHARE_DELETE)
        }
        // Any exception here or in the walk above is logged and yields null.
        FileChannel.open(exe, options)
    }.onFailure {
        Log.warn("update: the installer could not be held: " + it.message)
    }.getOrNull()
}
