/*
 * Builds the folder lists that the home screen and the catalogue start from. candidates() merges
 * the user's video folders with top-level disk folders whose folded names are in NAMES. drives()
 * lists disk roots plus video folders, and children() browses one level down on demand. fold() is
 * the shared key for matching and sorting, so accents and case never split a name. Filesystem and
 * process calls run inside runCatching, so unreadable disks or profiles give fewer entries instead
 * of exceptions.
 */
package app.belnotia.home

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.text.Normalizer

/**
 * Raices candidatas del catalogo: la carpeta de videos del usuario + cada
 * carpeta de primer nivel de cada disco cuyo nombre normalizado este en NAMES
 * (con o sin acento).
 */
object Folders {
    private val NAMES = setOf("peliculas", "movies", "films", "filmes", "series", "tv shows", "tvshows", "videos", "video")

    /**
     * Decomposes to NFD and strips combining marks, so "Películas " becomes "peliculas" and
     * matches NAMES.
     */
    fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase().trim()

    fun candidates(): List<String> {
        // The linked set keeps first-seen order and drops a path found both as a profile folder
        // and by the disk scan.
        val out = linkedSetOf<String>()
        // Con el servicio en marcha se usan las carpetas Videos de cada perfil;
        // sin servicio, la del usuario actual.
        if (WinService.running) usersVideos().forEach { out.add(it.path) }
        else userVideos()?.let { out.add(it) } // modo solo (sin servicio)
        for (root in File.listRoots()) {
            // A root that cannot be listed (an empty drive or no permission) gives null or throws,
            // and either way that disk is skipped.
            val kids = runCatching { root.listFiles() }.getOrNull() ?: continue
            for (c in kids.sortedBy { it.name.lowercase() }) {
                // isDirectory or isHidden may throw on odd entries, and such entries count as no
                // match.
                if (!runCatching { c.isDirectory && !c.isHidden }.getOrDefault(false)) continue
                if (fold(c.name) in NAMES) out.add(c.absolutePath)
            }
        }
        return out.toList()
    }

    fun userVideos(): String? {
        val fromReg = runCatching {
            // Reads the shell folder value through the reg command; a start failure or a run
            // killed after 5 seconds gives null, and an error message fails the regex.
            val t = Ff.run(listOf(
                "reg", "query",
                """HKCU\Software\Microsoft\Windows\CurrentVersion\Explorer\Shell Folders""",
                "/v", "My Video",
            ), timeoutMs = 5_000)?.second ?: return@runCatching null
            // Takes everything after the type token: "My Video    REG_SZ    D:\Vids" gives
            // "D:\Vids".
            Regex("""My Video\s+REG_\w+\s+(.+)""").find(t)?.groupValues?.get(1)?.trim()
        }.getOrNull()
        // The registry value wins when it is an existing directory, then home\Videos, and null
        // comes back if neither exists.
        return listOfNotNull(fromReg, System.getProperty("user.home") + java.io.File.separator + "Videos")
            .firstOrNull { File(it).isDirectory }
    }

    /** Un acceso de la pantalla de inicio: nombre visible + ruta a navegar. */
    class Entry(val name: String, val path: String)

    /** Discos del sistema + las Vídeos de cada usuario (modo servicio). */
    fun drives(): List<Entry> {
        val out = mutableListOf<Entry>()
        /**
         * The label drops the trailing backslash, so "C:\" shows as "C:" while the path keeps it.
         */
        for (r in File.listRoots()) out.add(Entry(r.path.trimEnd('\\'), r.path))
        if (WinService.running) out.addAll(usersVideos())
        else userVideos()?.let { out.add(Entry("Vídeos", it)) }
        return out
    }

    /** Carpeta Videos de cada perfil visible de la carpeta de usuarios, omitiendo los perfiles del sistema. */
    fun usersVideos(): List<Entry> {
        // The users folder is the parent of PUBLIC, falling back to SystemDrive\Users, then
        // C:\Users.
        val users = System.getenv("PUBLIC")?.let { Paths.get(it).parent }
            ?: Paths.get((System.getenv("SystemDrive") ?: "C:") + "\\Users")
        // These are compared against folded names, so case does not matter.
        val skip = setOf("public", "default", "default user", "all users", "defaultapppool")
        return runCatching {
            Files.newDirectoryStream(users).use { s ->
                s.filter { visibleDir(it) && fold(it.fileName.toString()) !in skip }.toList()
            }.sortedBy { fold(it.fileName.toString()) }
                .map { it.resolve("Videos") }
                .filter { Files.isDirectory(it) }
                .map { Entry("Vídeos · ${it.parent.fileName}", it.toString()) }
        }.getOrDefault(emptyList())
    }

    /** Apertura LIBRE (modo carpetas): hijos visibles de una carpeta, a demanda. */
    fun children(path: String): List<Entry> {
        val dir = Paths.get(path)
        if (!Files.isDirectory(dir)) return emptyList()
        return runCatching {
            // use closes the stream before the sort, which orders entries by folded name.
            Files.newDirectoryStream(dir).use { stream ->
                stream.filter { visibleDir(it) }
                    .map { Entry(it.fileName.toString(), it.toAbsolutePath().toString()) }
            }.sortedBy { fold(it.name) }
        }.getOrDefault(emptyList())
    }

    /** Punto de apertura libre: no-hidden, no-sistema, sin Papelera/SIV. */
    private fun visibleDir(p: Path): Boolean = runCatching {
        val name = p.fileName.toString()
        // NOFOLLOW_LINKS means symbolic links to folders are not offered.
        Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) && !Files.isHidden(p) &&
            !name.startsWith('$') && !name.startsWith('.') &&
            fold(name) !in setOf("system volume information")
    }.getOrDefault(false)

    /**
     * Ruta CRUDA -> absoluta normalizada, validada que sea un directorio.
     * Se quitan las barras finales salvo en una raiz de disco (largo <= 3).
     */
    fun normalise(path: String): String? = runCatching {
        // Relative input resolves against the working directory, and normalize removes "." and
        // ".." segments.
        val p = Paths.get(path.trim()).toAbsolutePath().normalize()
        if (!Files.isDirectory(p)) return null
        // A length of 3 covers a root like "C:\", whose separator must stay, while "D:\Media\"
        // becomes "D:\Media".
        val s = p.toString()
        (if (s.length > 3) s.trimEnd('\\', '/') else s)
    }.getOrNull()
}
