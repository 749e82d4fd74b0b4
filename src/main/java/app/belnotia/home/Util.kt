/*
 * Reads a whole stream into memory, failing once it grows past a byte cap.
 */
package app.belnotia.home

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Lê o stream até acabar, com teto: falha se passar de [limit] bytes. */
fun readAll(input: InputStream, limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    while (true) {
        val n = input.read(buf)
        if (n < 0) break
        out.write(buf, 0, n)
        // Checked after each chunk, so exactly limit bytes pass, while one more throws
        // IllegalArgumentException.
        require(out.size() <= limit) { "body too large" }
    }
    return out.toByteArray()
}

/** The same, called on the stream: `input.readAll(limit)`. */
@JvmName("readAllOf")
fun InputStream.readAll(limit: Int): ByteArray = readAll(this, limit)
