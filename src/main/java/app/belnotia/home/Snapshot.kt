/*
 * Holds one library listing together with the JSON and generation that build derives from it; the
 * gzip form is made on first access and reused after that.
 */
package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import app.belnotia.core.home.HomeVideo
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPOutputStream

/**
 * One library listing as served to the TVs: its generation, its JSON and, compressed
 * once on first use, its gzip.
 */
class Snapshot(
    val generation: String,
    val videos: List<HomeVideo>,
    val truncated: Boolean,
    val stats: List<FolderStats>,
    val walkedAt: Long,
    val millis: Long,
    val json: ByteArray,
) {
    /** Compressed on first use; the synchronized lazy compresses only once. */
    val gzip: ByteArray by lazy {
        // Initial buffer guess of a quarter of the JSON plus 64, e.g. 4,000 bytes of JSON starts
        // at 1,064; the stream grows it if needed.
        val out = ByteArrayOutputStream(json.size / 4 + 64)
        GZIPOutputStream(out).use { it.write(json) }
        out.toByteArray()
    }

    companion object {
        /** An empty library. */
        fun empty(serverId: String, name: String): Snapshot = build(serverId, name, emptyList(), false, emptyList(), 0L, 0L)

        /**
         * Renders the listing twice: once with an empty generation to hash, once with the first 16
         * hex characters of that hash embedded; at becomes walkedAt.
         */
        fun build(
            serverId: String, name: String, videos: List<HomeVideo>, truncated: Boolean,
            stats: List<FolderStats>, at: Long, millis: Long,
        ): Snapshot {
            // The generation hashes the listing without a generation in it: the same
            // library always gives the same 16 hex characters.
            val generation = sha256Hex(BelnotiaHome.libraryJson(serverId, name, "", truncated, videos)).take(16)
            val json = BelnotiaHome.libraryJson(serverId, name, generation, truncated, videos).toByteArray(StandardCharsets.UTF_8)
            return Snapshot(generation, videos, truncated, stats, at, millis, json)
        }
    }
}
