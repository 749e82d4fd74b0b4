/*
 * Turns a request path into a playback choice and then serves HLS for that choice. `play` probes
 * the file and measures its peak bitrate. It answers with JSON that holds either the direct file
 * URL with a pace hint, or a master playlist URL with the starting rung. `hls` resolves the same
 * path and serves the master playlist, a media playlist for one rung or cap, or a segment from the
 * transcoder with Range support. Both routes find files only through `fileAt` and share the
 * optional transcoder, and `hlsQuery` carries the request's picks into later URLs.
 */
package app.belnotia.home

import app.belnotia.core.home.HlsLadder
import com.sun.net.httpserver.HttpExchange
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * The endpoints that serve video: `play` decides whether a file is served as it is
 * or through an HLS transcode, and `hls` serves the master playlist, the media
 * playlists and the segments.
 */
internal class StreamRoutes(
    private val transcoder: Transcoder?,
    /** Resolves a path's segments to a file, or null. */
    private val fileAt: (List<String>) -> Path?,
) {

    fun play(ex: HttpExchange, rest: String, token: String) {
        val raw = rest.split('/')
        val file = fileAt(raw)
        if (file == null) {
            Http.send(ex, 404, """{"error":"not found"}""")
            return
        }
        val direct = "/belnotia/v1/file/$rest"
        // A cap that is missing, unparsable or outside 0.5..10000 becomes 15.0; for example,
        // cap=20000 gives 15.0.
        val cap = Http.query(ex.requestURI.rawQuery, "cap")?.toDoubleOrNull()?.takeIf { it in 0.5..10_000.0 } ?: 15.0
        val transcoder = transcoder
        if (transcoder == null) {
            // Nothing can transcode: serve the file as it is.
            Http.send(ex, 200, Json.write(mapOf("path" to direct, "transcode" to false, "reason" to "no-ffmpeg")))
            return
        }
        // The timing covers both the probe and the peak measurement, and its result is used only
        // in the log line.
        val t0 = System.nanoTime()
        val info = transcoder.info(file)
        if (info == null) { // the probe failed: serve the file as it is
            Http.send(ex, 200, Json.write(mapOf("path" to direct, "transcode" to false, "reason" to "probe")))
            return
        }
        val peak = transcoder.peak(file, info)
        val ms = (System.nanoTime() - t0) / 1_000_000
        val out = linkedMapOf<String, Any>(
            "path" to "$direct?pace=${HlsLadder.pace(peak / 1e6)}",
            "transcode" to false,
            "peak" to mbps(peak),
        )
        val q = ex.requestURI.rawQuery
        // Only a plain language tag is taken from the query.
        val lang = Http.query(q, "lang")?.takeIf { it.matches(Regex("[A-Za-z]{2,3}([-_][A-Za-z0-9]{2,8})?")) }
        val tvHdr = Http.query(q, "hdr") == "1" // the client reports an HDR display
        // Optional ceiling handed to the ladder.
        val max = Http.query(q, "max")?.toDoubleOrNull()?.takeIf { it in 0.5..1000.0 }
        if (PlayRule.transcode(info, peak, cap)) {
            // HDR rungs only when the display, the file and the encoder allow them.
            val hdr = HlsLadder.useHdr(cap, tvHdr, Plans.hdr10(info),
                transcoder.encoder != null && transcoder.hevc, max)
            // No audio track is picked here, so the ladder is built with audio null.
            val rungs = Ladder.rungs(info, null, lang, hdr, max)
            val memory = HlsLadder.start(cap, hdr)
            // `Ladder.first` picks the start rung id from the rungs and the remembered start, and
            // it may return null.
            val start = Ladder.first(rungs, memory)
            // This branch runs only when an encoder exists and a rung's id matches a non-null
            // `start`. Rungs are pairs of a rung id and its plan.
            if (transcoder.encoder != null && rungs.firstOrNull { it.first == start }?.let { start != null } == true) {
                val plan = rungs.first { it.first == start }.second
                val maxQ = if (max != null) "&max=$max" else ""
                val langQ = if (lang != null) "&lang=$lang" else ""
                // max and lang are added only when present, so that `hls` rebuilds the same ladder
                // from this URL.
                out["path"] = "/belnotia/v1/hls/$rest/index.m3u8?start=$start$maxQ$langQ"
                out["transcode"] = true
                // Rounds to one decimal: 7.46 becomes 74.6, then 75, then 7.5.
                out["mbps"] = Math.round(plan.mbps * 10) / 10.0
                // Reads, for example, "1080p HDR 7.5 Mbit/s".
                out["start"] = "${plan.height}p${if (plan.hevc) " HDR" else ""} ${out["mbps"]} Mbit/s"
                out["rungs"] = rungs.size
                out["hdr"] = hdr
            } else {
                // The direct URL replaces the path, so the pace hint is dropped.
                out["path"] = direct
                out["reason"] = "no-encoder"
            }
        }
        Log.info("play: ${file.fileName}: ${info.video?.codec ?: "no video"}, " +
            "peak ${mbps(peak)} Mbit/s, cap $cap${if (tvHdr) ", HDR TV" else ""}" +
            "${if (max != null) ", max $max" else ""}: " +
            (if (out["transcode"] == true) "recompressed, ${out["rungs"]} qualities, " +
                "starting at ${out["start"]}"
            else "as it is") + " (${ms} ms)")
        Http.send(ex, 200, Json.write(out))
    }

    /**
     * Checks run in order: an unparsable target or a missing file gives 404, no transcoder gives
     * 503, and a probe with no video or zero duration gives 404. After that, the query picks one
     * of three answers: a segment, a media playlist, or the master playlist.
     */
    fun hls(ex: HttpExchange, rest: String, token: String) {
        val target = Hls.parse(rest)
        if (target == null) {
            Http.send(ex, 404, """{"error":"not found"}""")
            return
        }
        val file = fileAt(target.raw)
        if (file == null) {
            Http.send(ex, 404, """{"error":"not found"}""")
            return
        }
        val transcoder = transcoder
        if (transcoder == null) {
            Http.send(ex, 503, """{"error":"no-ffmpeg"}""")
            return
        }
        val info = transcoder.info(file)?.takeIf { it.video != null && it.duration > 0.0 }
        if (info == null) {
            Http.send(ex, 404, """{"error":"not a video"}""")
            return
        }
        val q = ex.requestURI.rawQuery
        val audio = Http.query(q, "audio")?.toIntOrNull()
        val lang = Http.query(q, "lang")?.takeIf { it.matches(Regex("[A-Za-z]{2,3}([-_][A-Za-z0-9]{2,8})?")) }
        // A quality the client names must be a rung of the ladder.
        val rung = Http.query(q, "q")?.let { v -> v.toIntOrNull()?.takeIf { HlsLadder.rung(it) != null } ?: run {
            Http.send(ex, 404, """{"error":"no such quality"}""")
            return
        } }
        // Unlike in `play`, an out-of-range cap becomes null here rather than 15.0.
        val cap = Http.query(q, "cap")?.toDoubleOrNull()?.takeIf { it in 0.5..10_000.0 }
        val segment = target.segment // null asks for a playlist
        ex.responseHeaders.set("Cache-Control", "no-store")
        // Any of a segment, q or cap selects a single plan; with none of them, the master playlist
        // is served.
        if (segment != null || rung != null || cap != null) {
            // q takes precedence over cap, and a request for a segment alone falls back to a cap
            // of 15.0.
            val plan = if (rung != null) Ladder.plan(info, rung, audio, lang)
                else Plans.of(info, cap ?: 15.0, audio, lang)
            if (plan == null) {
                Http.send(ex, 404, """{"error":"not a video"}""")
                return
            }
            if (segment == null) {
                // The media playlist; its segment URLs carry the same pick.
                val extra = if (rung != null) "&q=$rung" else "&cap=${enc(Http.query(q, "cap") ?: "")}"
                val m = Hls.playlist(info.duration, plan.segment, hlsQuery(token, q, lang, extra))
                Http.sendBytes(ex, 200, "application/vnd.apple.mpegurl", m.toByteArray(StandardCharsets.UTF_8))
                return
            }
            // Missing maps to 404. Busy and Failed map to 503, and Failed also carries its reason.
            // Ready is streamed by `sendFile`.
            when (val got = transcoder.segment(file, info, token, plan, segment)) {
                Transcoder.Segment.Missing -> Http.send(ex, 404, """{"error":"no such segment"}""")
                Transcoder.Segment.Busy -> Http.send(ex, 503, """{"error":"busy"}""")
                is Transcoder.Segment.Failed -> Http.send(ex, 503, Json.write(mapOf("error" to "transcode", "why" to got.why)))
                is Transcoder.Segment.Ready -> sendFile(ex, got.path)
            }
        } else {
            // No quality asked: the master playlist, starting at the requested rung
            // or at the default start.
            val req = Http.query(q, "start")?.toIntOrNull()?.takeIf { HlsLadder.rung(it) != null }
            // The remembered start is the requested rung, or else `HlsLadder.start` for the cap.
            val memory = req ?: HlsLadder.start(cap ?: 15.0)
            // The `!!` throws NullPointerException if the chosen id has no rung.
            val start = HlsLadder.rung(memory)!!
            // HDR is used only when the start rung is HDR and the file is HDR10.
            val hdr = start.hdr && Plans.hdr10(info)
            val max = Http.query(q, "max")?.toDoubleOrNull()
            val rungs = Ladder.rungs(info, audio, lang, hdr, max)
            val first = Ladder.first(rungs, memory)
            if (first == null) {
                Http.send(ex, 404, """{"error":"not a video"}""") // no rung to start on
            } else {
                // Each variant URL gets its rung as &q, so the next request takes the
                // media-playlist branch.
                val m = Hls.master(rungs, first, info.video?.fps) { p -> hlsQuery(token, q, lang, "&q=$p") }
                Http.sendBytes(ex, 200, "application/vnd.apple.mpegurl", m.toByteArray(StandardCharsets.UTF_8))
            }
        }
    }

    /** Sends a segment file, honouring Range requests. */
    private fun sendFile(ex: HttpExchange, path: Path) {
        // The whole segment is read into memory. An IOException is reported as 503 busy.
        val bytes = try {
            Files.readAllBytes(path)
        } catch (e: IOException) {
            Http.send(ex, 503, """{"error":"busy"}""")
            return
        }
        val h = ex.responseHeaders
        h.set("Accept-Ranges", "bytes")
        h.set("Content-Type", "video/mp2t")
        val range = Ranges.parse(ex.requestHeaders.getFirst("Range"), bytes.size.toLong())
        val (code, from, length) = when (range) {
            Ranges.Full -> Triple(200, 0, bytes.size)
            Ranges.Unsatisfiable -> {
                h.set("Content-Range", "bytes */${bytes.size}")
                ex.sendResponseHeaders(416, -1)
                return
            }
            is Ranges.Part -> {
                h.set("Content-Range", "bytes ${range.start}-${range.end}/${bytes.size}")
                // For example, a Part with start 100 and end 199 on a 1000-byte file gives "bytes
                // 100-199/1000" and status 206 from offset 100.
                Triple(206, range.start.toInt(), range.length.toInt())
            }
        }
        // HEAD requests and empty bodies send headers only, so Content-Length is set by hand.
        if (ex.requestMethod.equals("HEAD", true) || length == 0) {
            h.set("Content-Length", length.toString())
            ex.sendResponseHeaders(code, -1) // -1 means no body
            return
        }
        ex.sendResponseHeaders(code, length.toLong()) // 0 would mean "chunked"
        // Only the chosen slice of the file is written.
        ex.responseBody.write(bytes, from, length)
    }

    /**
     * Percent-encodes each UTF-8 byte except the unreserved characters letters, digits and -._~. A
     * space becomes %20, and "é" becomes %C3%A9.
     */
    private fun enc(s: String): String = buildString {
        for (b in s.toByteArray(StandardCharsets.UTF_8)) {
            // Bytes are signed, so the mask turns -61 into 195.
            val c = b.toInt() and 0xff
            if (c in '0'.code..'9'.code || c in 'A'.code..'Z'.code || c in 'a'.code..'z'.code ||
                c == '-'.code || c == '.'.code || c == '_'.code || c == '~'.code) append(c.toChar())
            else append('%').append("%02X".format(c))
        }
    }

    /**
     * Rounds to 0.1 Mbit/s: 7_460_000 gives 74.6, then 75, then 7.5.
     */
    private fun mbps(bps: Long): Double = Math.round(bps / 100_000.0) / 10.0

    /**
     * Builds the query as t, then audio, then extra, then lang. The token and audio are encoded
     * here, while `extra` is appended as given.
     */
    private fun hlsQuery(token: String, q: String?, lang: String?, extra: String): String {
        val query = StringBuilder("?t=").append(enc(token))
        Http.query(q, "audio")?.let { query.append("&audio=").append(enc(it)) }
        query.append(extra)
        lang?.let { query.append("&lang=").append(enc(it)) }
        return query.toString()
    }
}
