/*
 * The agent's log: one timestamped line per event, to the console and, once a file is set, to
 * that file too. The last lines stay in memory for the window's log view.
 */
package app.belnotia.home

import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object Log {
    /** Líneas que guarda la memoria para la página (`/local/log`). */
    private const val KEEP = 200

    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    private val lock = Any()
    private val ring = ArrayDeque<String>()
    private var out: OutputStream? = null

    /** De aquí en adelante, cada línea también va a [file] (añadiendo al final). */
    fun to(file: Path) = synchronized(lock) {
        runCatching { out?.close() }
        out = runCatching {
            Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        }.onFailure { System.err.println("log file $file cannot be opened: $it") }.getOrNull()
    }

    fun info(msg: String) = line("INFO", msg)

    fun warn(msg: String) = line("WARN", msg)

    /** Las últimas líneas, como mucho [KEEP], la más antigua primero. */
    fun tail(): List<String> = synchronized(lock) { ring.toList() }

    private fun line(level: String, msg: String) {
        val text = "${LocalDateTime.now().format(stamp)} $level ${Thread.currentThread().name}: $msg"
        synchronized(lock) {
            ring.addLast(text)
            while (ring.size > KEEP) ring.removeFirst()
            // Console first: a file that fails to write never hides the line.
            if (level == "WARN") System.err.println(text) else println(text)
            val o = out ?: return
            val bytes = (text + System.lineSeparator()).toByteArray(StandardCharsets.UTF_8)
            try {
                o.write(bytes)
                o.flush()
            } catch (e: Exception) {
                // A broken file stops file logging; the console and the ring go on.
                System.err.println("log file failed: $e")
                runCatching { o.close() }
                out = null
            }
        }
    }
}
