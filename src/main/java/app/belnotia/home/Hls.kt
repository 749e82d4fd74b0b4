/*
 * The text and arithmetic of HLS: which file a /hls path names, how long a segment is, how many
 * segments a film has, and the media and master playlists. Everything here is pure; the numbers
 * must agree with what FfArgs asks of ffmpeg and with what Transcoder serves, so the segment
 * length comes from one place (segment) and the count from another (count).
 */
package app.belnotia.home

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

/** Listas HLS y la duración de los segmentos. */
object Hls {
    /** About this long, in a whole number of frames. */
    private const val SECONDS = 4.0

    /**
     * A /hls path: [raw] holds the path segments of the file, still percent-encoded, as `fileAt`
     * takes them; [segment] is null for `index.m3u8` and n for `n.ts`.
     */
    class Target(val raw: List<String>, val segment: Int?)

    /**
     * `<rootId>/<path…>/index.m3u8` or `<rootId>/<path…>/<n>.ts`; anything else gives null. The
     * file needs a root and at least one path segment.
     */
    fun parse(rest: String): Target? {
        val parts = rest.split('/')
        if (parts.size < 3) return null
        val last = parts.last()
        val segment = when {
            last == "index.m3u8" -> null
            // Only plain digits, so "-1.ts" or "1e3.ts" give null; toIntOrNull rejects overflow.
            last.matches(Regex("""\d{1,9}\.ts""")) -> last.removeSuffix(".ts").toInt()
            else -> return null
        }
        return Target(parts.dropLast(1), segment)
    }

    /**
     * Segment length in seconds and in frames: the whole number of frames closest to
     * [SECONDS]. At 24000/1001 that is 96 frames, 4.004 s; at 25 it is 100 frames, 4.0 s.
     * Without a usable frame rate, frames is 0 and the length is [SECONDS].
     */
    fun segment(fps: Pair<Int, Int>?): Pair<Double, Int> {
        if (fps == null || fps.first <= 0 || fps.second <= 0) return SECONDS to 0
        val frames = (SECONDS * fps.first / fps.second).roundToInt().coerceAtLeast(1)
        return frames.toDouble() * fps.second / fps.first to frames
    }

    /**
     * How many segments a film of [duration] seconds has: ceil(duration / segment). A remainder
     * under a millisecond does not count as a segment of its own.
     */
    fun count(duration: Double, segment: Double): Int {
        if (duration <= 0.0 || segment <= 0.0) return 0
        return ceil((duration - 0.001) / segment).toInt().coerceAtLeast(1)
    }

    /** Milliseconds with a point whatever the locale: 4.004 is "4.004", never "4,004". */
    fun fmt(x: Double): String = String.format(Locale.ROOT, "%.3f", x)

    /**
     * The VOD media playlist: [count] segments `n.ts` + [query], each [segment] long except the
     * last, which holds what remains.
     */
    fun playlist(duration: Double, segment: Double, query: String): String {
        val n = count(duration, segment)
        val out = StringBuilder()
        out.append("#EXTM3U\n#EXT-X-VERSION:3\n")
        out.append("#EXT-X-TARGETDURATION:").append(ceil(segment).toInt()).append('\n')
        out.append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
        for (i in 0 until n) {
            val length = if (i < n - 1) segment else duration - (n - 1) * segment
            out.append("#EXTINF:").append(fmt(length)).append(",\n")
            out.append(i).append(".ts").append(query).append('\n')
        }
        out.append("#EXT-X-ENDLIST\n")
        return out.toString()
    }

    /**
     * The master playlist: one variant per rung, the [first] rung listed first because players
     * start on the first variant. Each variant is `index.m3u8` + [url] of its rung id.
     */
    fun master(rungs: List<Pair<Int, Plan>>, first: Int, fps: Pair<Int, Int>?, url: (Int) -> String): String {
        val out = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-INDEPENDENT-SEGMENTS\n")
        val rate = fps?.takeIf { it.first > 0 && it.second > 0 }?.let { fmt(it.first.toDouble() / it.second) }
        for ((q, plan) in rungs.filter { it.first == first } + rungs.filter { it.first != first }) {
            val audio = plan.audios.sumOf { it.kbps }
            out.append("#EXT-X-STREAM-INF:BANDWIDTH=").append((plan.maxKbps + audio) * 1000L)
            out.append(",AVERAGE-BANDWIDTH=").append((plan.kbps + audio) * 1000L)
            out.append(",RESOLUTION=").append(plan.width).append('x').append(plan.height)
            if (rate != null) out.append(",FRAME-RATE=").append(rate)
            if (plan.hevc) out.append(",VIDEO-RANGE=PQ")
            out.append('\n').append("index.m3u8").append(url(q)).append('\n')
        }
        return out.toString()
    }
}
