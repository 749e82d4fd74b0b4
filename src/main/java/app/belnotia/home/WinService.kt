/*
 * Locates the service and user data folders, checks whether the service is installed, and reads an
 * optional FFmpeg folder hint. Off Windows, installed answers false without running anything.
 */
package app.belnotia.home

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object WinService {

    const val NAME = "BelnotiaEnCasa"

    /** true mientras el servicio está en marcha. */
    @Volatile var running = false

    /** true en Windows. */
    private val windows = System.getProperty("os.name").startsWith("Windows")

    /** Datos del servicio, bajo ProgramData. */
    fun serviceData(): Path =
        Paths.get(System.getenv("ProgramData") ?: "C:\\ProgramData", "Belnotia en casa")

    /** Datos del usuario, bajo APPDATA o la carpeta personal. */
    fun userData(): Path =
        Paths.get(System.getenv("APPDATA") ?: System.getProperty("user.home"), "Belnotia en casa")

    /**
     * ¿Está instalado el servicio? Se pregunta a `sc.exe query`; cualquier error o un tiempo
     * de espera de más de 10 s cuenta como no instalado.
     */
    fun installed(): Boolean {
        if (!windows) return false
        // Ff.run drains the output while it waits and kills a run past 10 seconds; that, a start
        // failure or a nonzero exit counts as not installed.
        return Ff.run(listOf("sc.exe", "query", NAME), timeoutMs = 10_000)?.first == 0
    }

    /** Archivo en la carpeta de datos con la ruta de la carpeta de FFmpeg. */
    const val FFMPEG_HINT = "ffmpeg.txt"

    fun ffmpegHint(dataDir: Path): Path? = runCatching {
        val file = dataDir.resolve(FFMPEG_HINT)
        if (!Files.isRegularFile(file)) return@runCatching null
        // The hint holds one folder path with surrounding whitespace trimmed; a path that is not
        // an existing directory, or any read failure, gives null.
        val bin = Paths.get(Files.readString(file, StandardCharsets.UTF_8).trim())
        if (Files.isDirectory(bin)) bin else null
    }.getOrNull()
}
