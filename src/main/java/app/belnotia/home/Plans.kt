/*
 * Builds one encode plan from a probed source: picks the audio tracks, fits the frame into a
 * height cap, and derives the audio and video bitrates. `of` drives everything. It calls `fit` for
 * the size, `onePerLanguage` then `preferring` for the tracks, and sizes the video from the stream
 * cap minus audio.
 */
package app.belnotia.home

import java.util.Locale
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * How to turn one source file into one encode plan.
 */
object Plans {

    const val MAX_W = 1920
    const val MAX_H = 1080

    /** Ceiling for 1080p at the top. */
    const val TOP_KBPS = 12000

    /** Floor of the video bitrate. */
    const val FLOOR_KBPS = 4000

    // Audio codecs that are copied instead of re-encoded.
    val COPY_AUDIO = setOf("aac", "ac3", "eac3", "mp3")

    /** Audio tracks to offer at most. */
    const val MAX_AUDIO = 4

    /**
     * Keeps one track per language, in the source's order: the first one, unless a later one
     * can be copied without re-encoding and the first one can't. Tracks without a language
     * each count as their own.
     */
    fun onePerLanguage(audio: List<AudioStream>): List<AudioStream> {
        // The map keeps the slot of a language's first track, even when a later track replaces its
        // value.
        val kept = LinkedHashMap<String, AudioStream>()
        audio.forEachIndexed { i, a ->
            val key = a.language.lowercase().ifEmpty { "#$i" }
            val had = kept[key]
            // For example, eng dts then eng aac keeps the aac track, but eng aac then eng dts
            // keeps the aac track too.
            if (had == null || (had.codec !in COPY_AUDIO && a.codec in COPY_AUDIO)) kept[key] = a
        }
        // Sorting by position in the source restores source order, so the replacing tracks follow
        // that order too.
        return kept.values.sortedBy { audio.indexOf(it) }
    }

    // Folds the wanted language to the ISO 639-3 code the audios carry and puts those tracks first.
    fun preferring(audio: List<AudioStream>, lang: String?): List<AudioStream> {
        // A null language leaves the order untouched.
        val want = lang?.let(::iso3) ?: return audio
        val (hit, rest) = audio.partition { iso3(it.language) == want }
        return hit + rest
    }

    fun iso3(tag: String): String {
        val t = tag.trim().lowercase()
        val code = t.substringBefore('-').substringBefore('_')
        // For example, "en-US" gives "en", then "eng". If the lookup throws or returns empty, the
        // bare subtag comes back.
        return runCatching { Locale.forLanguageTag(code).isO3Language }.getOrNull()?.takeIf { it.isNotEmpty() } ?: code
    }

    /**
     * HDR10: PQ transfer with a ten-bit pixel format.
     */
    fun hdr10(info: MediaInfo): Boolean {
        val v = info.video ?: return false
        return v.transfer == "smpte2084" && v.pixFmt.contains("10")
    }

    /**
     * Rounds to the nearest even number and never goes below 2.
     */
    private fun fitEven(x: Double) = (max(2, ((x / 2).roundToInt()) * 2))

    fun fit(w: Int, h: Int, maxH: Int = MAX_H): Pair<Int, Int> {
        // For example, a cap of 720 gives (11520 + 8) / 9 = 1280, which is already even.
        val maxW = if (maxH == MAX_H) MAX_W else (maxH * 16 + 8) / 9 / 2 * 2 // height first, 16:9
        if (w <= maxW && h <= maxH) return w to h
        if (w <= 0 || h <= 0) return w to h
        // The smaller ratio keeps the aspect ratio, so 3840x2160 under 1080 scales by 0.5 to
        // 1920x1080.
        val s = minOf(maxW.toDouble() / w, maxH.toDouble() / h)
        return fitEven(w * s) to fitEven(h * s)
    }

    fun of(info: MediaInfo, capMbps: Double, audioIndex: Int?, lang: String? = null,
           maxHeight: Int = MAX_H, maxAudio: Int = MAX_AUDIO, hevc: Boolean = false): Plan? {
        val v = info.video ?: return null
        val (w, h) = fit(v.width, v.height, maxHeight)
        // An explicit index keeps at most that one track; `audioAt` returning null leaves no audio
        // at all.
        val tracks = if (audioIndex != null) listOfNotNull(info.audioAt(audioIndex))
                     else preferring(onePerLanguage(info.audio), lang).take(maxAudio)
        val audio = tracks.map { a ->
            val copy = a.codec in COPY_AUDIO
            // Channels are clamped to 1 through 6.
            val ch = a.channels.coerceAtLeast(1).coerceAtMost(6)
            // Copied tracks keep their own rate, or 640 when it is unknown. Re-encoded tracks get
            // 640 for surround and 256 for stereo.
            AudioPlan(a.index, copy, ch, if (copy) (a.bitrate / 1000).toInt().takeIf { it > 0 } ?: 640
                                  else if (ch > 2) 640 else 256)
        }
        val audioKbps = audio.sumOf { it.kbps }
        // For example, 20 Mbps with 896 kbps of audio gives 18704, and never less than 800.
        val cap = max(800, (capMbps * 1000).toInt() - audioKbps - 400)
        // Scales the top bitrate with the picture area relative to 1080p
        val top = if (hevc) Int.MAX_VALUE else ((TOP_KBPS * ((w.toDouble() * h) / (1920.0 * 1080)).pow(0.75)).toInt()
                      .coerceIn(FLOOR_KBPS, TOP_KBPS))
        // Do not upscale: the video bitrate never exceeds what the source carries.
        val sourceV = ((info.bitrate - info.audio.sumOf { it.bitrate }) / 1000).toInt()
        // A source rate of 500 or less is ignored. The result stays at or below 85% of the cap,
        // which is 15898 for a cap of 18704.
        val vKbps = (if (sourceV > 500) minOf(top, sourceV) else top).coerceAtMost((cap * 0.85).toInt())
        val (seconds, gop) = Hls.segment(v.fps)
        return Plan(v.index, w, h, w != v.width || h != v.height, v.hdr, v.transfer, vKbps,
                    cap, cap, audio, seconds, gop, hevc)
    }
}
