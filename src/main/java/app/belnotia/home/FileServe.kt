/*
 * Serves one file from disk for the direct-file route: the whole file as 200, one Range as 206 with
 * Content-Range, or 416 with `bytes *\/size` when the range lies past the end. The bytes are
 * streamed from a FileChannel in fixed chunks, never read into memory, and HEAD gets the headers
 * alone. contentType names the MIME type from the extension; PcPower reads "video/" from it to
 * tell films from side files.
 */
package app.belnotia.home

import com.sun.net.httpserver.HttpExchange
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Locale

/** Los archivos tal cual: tipo por extensión y respuesta con Range. */
object FileServe {
    /** Tamaño de cada trozo leído del disco. */
    private const val CHUNK = 256 * 1024

    private val TYPES = mapOf(
        // Vídeo: todo lo que recorre la biblioteca.
        "mkv" to "video/x-matroska", "mp4" to "video/mp4", "m4v" to "video/mp4",
        "avi" to "video/x-msvideo", "mov" to "video/quicktime", "ts" to "video/mp2t",
        "m2ts" to "video/mp2t", "mts" to "video/mp2t", "webm" to "video/webm",
        "wmv" to "video/x-ms-wmv", "mpg" to "video/mpeg", "mpeg" to "video/mpeg",
        "vob" to "video/mpeg", "divx" to "video/x-msvideo", "ogv" to "video/ogg",
        "3gp" to "video/3gpp", "flv" to "video/x-flv",
        // Subtítulos al lado del vídeo.
        "srt" to "application/x-subrip", "vtt" to "text/vtt",
        "ass" to "text/x-ssa", "ssa" to "text/x-ssa",
        // Pistas de audio sueltas.
        "mka" to "audio/x-matroska", "ac3" to "audio/ac3", "eac3" to "audio/eac3",
        "dts" to "audio/vnd.dts", "aac" to "audio/aac", "m4a" to "audio/mp4",
        "flac" to "audio/flac", "opus" to "audio/opus",
        // Carátulas y fondos.
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
    )

    /** The MIME type for a file name, by its extension in any case; null when unknown. */
    fun contentType(fileName: String): String? =
        TYPES[fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)]

    /**
     * Answers [ex] with [file]: no Range (or one not understood) gives the whole file, a single
     * satisfiable range gives 206, and a range past the end gives 416. The caller closes [ex].
     */
    fun serve(ex: HttpExchange, file: Path) {
        val size = Files.size(file)
        val h = ex.responseHeaders
        h["Accept-Ranges"] = "bytes"
        h["Content-Type"] = contentType(file.fileName.toString()) ?: "application/octet-stream"
        val head = ex.requestMethod.equals("HEAD", ignoreCase = true)
        when (val r = Ranges.parse(ex.requestHeaders.getFirst("Range"), size)) {
            Ranges.Unsatisfiable -> {
                h["Content-Range"] = "bytes */$size"
                ex.sendResponseHeaders(416, -1)
            }
            Ranges.Full -> send(ex, file, 200, 0L, size, head)
            is Ranges.Part -> {
                h["Content-Range"] = "bytes ${r.start}-${r.end}/$size"
                send(ex, file, 206, r.start, r.length, head)
            }
        }
    }

    private fun send(ex: HttpExchange, file: Path, code: Int, start: Long, length: Long, head: Boolean) {
        // HEAD declares the length itself and sends no body; an empty file is sent as an empty
        // body rather than as a chunked one.
        if (head || length == 0L) {
            ex.responseHeaders["Content-Length"] = length.toString()
            ex.sendResponseHeaders(code, -1)
            return
        }
        FileChannel.open(file, StandardOpenOption.READ).use { ch ->
            ex.sendResponseHeaders(code, length)
            val out = ex.responseBody
            val buf = ByteBuffer.allocate(minOf(CHUNK.toLong(), length).toInt())
            var pos = start
            var left = length
            try {
                while (left > 0) {
                    buf.clear()
                    if (left < buf.capacity()) buf.limit(left.toInt())
                    val n = ch.read(buf, pos)
                    // The file shrank under us: the declared length can no longer be met.
                    if (n < 0) throw IOException("file ended early")
                    out.write(buf.array(), 0, n)
                    pos += n
                    left -= n
                }
                out.flush()
            } catch (e: IOException) {
                // La tele cerró la conexión (salto, pausa larga): no es un fallo nuestro.
            }
        }
    }
}
