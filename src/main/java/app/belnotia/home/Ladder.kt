/*
 * Bridges the core quality ladder (HlsLadder rungs, named by an int id) and the encode plans
 * (Plans.of). A rung's plan depends only on the file, the rung id, the audio pick and the
 * language, so the plan a media playlist or a segment asks for with &q= is equal to the one the
 * master playlist listed for it, and Transcoder keeps its session.
 */
package app.belnotia.home

import app.belnotia.core.home.HlsLadder

/** La escalera de calidades de un vídeo: pares (id del peldaño, plan). */
object Ladder {
    /** The plan of rung [q], or null for an unknown rung or a file without video. */
    fun plan(info: MediaInfo, q: Int, audio: Int?, lang: String?): Plan? =
        HlsLadder.rung(q)?.let { Plans.of(info, it.mbps, audio, lang, maxHeight = it.height, hevc = it.hdr) }

    /**
     * The rungs of the SDR or HDR ladder, tallest first, leaving out those above [max] Mbit/s.
     */
    fun rungs(info: MediaInfo, audio: Int?, lang: String?, hdr: Boolean, max: Double?): List<Pair<Int, Plan>> =
        HlsLadder.qs(hdr)
            .filter { q -> max == null || HlsLadder.rung(q)!!.mbps <= max }
            .mapNotNull { q -> plan(info, q, audio, lang)?.let { q to it } }

    /**
     * The rung to start on: [memory] when it is in [rungs], else the tallest one below it (a
     * higher id), else the lowest of all. Null only when there are no rungs.
     */
    fun first(rungs: List<Pair<Int, Plan>>, memory: Int): Int? =
        (rungs.firstOrNull { it.first == memory } ?: rungs.firstOrNull { it.first > memory } ?: rungs.lastOrNull())?.first
}
