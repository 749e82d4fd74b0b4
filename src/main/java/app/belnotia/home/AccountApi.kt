/*
 * Sends a JSON POST to one of several base URLs and returns the HTTP status with the response
 * parsed as a map. Bases are tried in turn, starting from the last one that answered. That index
 * is kept in a volatile field shared across calls. The companion builds the base list from an
 * option or a bundled properties resource. It keeps only https and loopback http entries.
 */
package app.belnotia.home

import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Properties

class AccountApi(val bases: List<String>) {
    @Volatile private var preferido = 0

    fun post(path: String, body: Map<String, Any>): Pair<Int, Map<*, *>?>? {
        if (bases.isEmpty()) return null
        for (k in bases.indices) {
            // Rotates from the preferred base: with 3 bases and preferido 2, the order is 2, 0, 1.
            val i = (preferido + k) % bases.size
            // Only a thrown exception moves on to the next base. An HTTP error status still counts
            // as an answer and is returned.
            runCatching { post(bases[i], path, body) }.getOrNull()?.let {
                preferido = i; return it
            }
        }
        return null
    }

    private fun post(base: String, path: String, body: Map<String, Any>): Pair<Int, Map<*, *>?> {
        val conn = URI("${base.trimEnd('/')}$path").toURL().openConnection() as HttpURLConnection
        conn.run {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "BelnotiaEnCasa/$VERSION")
        }
        try {
            conn.outputStream.use { it.write(Json.write(body).toByteArray(StandardCharsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { String(readAll(it, 64 * 1024), StandardCharsets.UTF_8) } ?: ""
            // If the body is not a JSON object or fails to parse, the map is null while the code
            // is still returned.
            return code to runCatching { Json.parse(text) as? Map<*, *> }.getOrNull()
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /**
         * A missing resource or key gives an empty string; the split then yields one blank entry,
         * which the filter drops.
         */
        fun bases(option: String?): List<String> = (option ?: runCatching {
            AccountApi::class.java.getResourceAsStream("/home.properties")
                ?.use { Properties().apply { load(it) }.getProperty("account.api") }
        }.getOrNull().orEmpty())
            .split(',').map { it.trim() }
            .filter {
                it.startsWith("https://") || it.startsWith("http://127.0.0.1") ||
                    it.startsWith("http://localhost")
            }
    }
}
