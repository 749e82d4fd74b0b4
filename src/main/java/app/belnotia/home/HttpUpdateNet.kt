/*
 * Implements UpdateNet over HttpURLConnection by fetching small text responses and streaming files
 * to disk. Both methods open connections with the same settings and treat any status other than
 * 200, or any exception, as failure. Each connection is disconnected on every path.
 */
package app.belnotia.home

import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

object HttpUpdateNet : UpdateNet {
    private fun open(url: String): HttpURLConnection =
        (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 60000
            // A redirect is not followed, so a 3xx status counts as a failure in both methods.
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", "BelnotiaEnCasa/$VERSION")
            setRequestProperty("Cache-Control", "no-cache")
        }

    override fun text(url: String): String? = runCatching {
        val c = open(url)
        try {
            // A non-200 status gives null, and getOrNull turns any exception, including one from
            // responseCode, into null.
            if (c.responseCode != 200) null else c.inputStream.readAll(64 * 1024).toString(Charsets.UTF_8)
        } finally {
            c.disconnect()
        }
    }.getOrNull()

    override fun download(url: String, to: Path, max: Long, progress: (Long) -> Unit): Boolean = runCatching {
        val c = open(url)
        try {
            if (c.responseCode != 200) return false
            var done = 0L
            // told holds the byte count at the last report, so the callback fires after each
            // further megabyte, at 1,048,576 bytes, then 2,097,152 bytes.
            var told = 0L
            c.inputStream.use { input ->
                Files.newOutputStream(to).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        done += n
                        // Stop as soon as the download grows past the allowed size
                        if (done > max) return false
                        out.write(buf, 0, n)
                        // Report progress once per megabyte
                        if (done - told >= 1024 * 1024) {
                            told = done
                            progress(done)
                        }
                    }
                }
            }
            // This final call always reports the total, even when it is under one megabyte.
            progress(done)
            true
        } finally {
            c.disconnect()
        }
    }.getOrDefault(false)
}
