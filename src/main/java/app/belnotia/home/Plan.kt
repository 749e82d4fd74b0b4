/*
 * Data class holding a stream's video settings and audio tracks; mbps sums all kbps, so 8000 video
 * plus 192 audio gives 8.192.
 */
package app.belnotia.home

/** Plan de vídeo y audio de un stream. */
data class Plan(
    val video: Int,
    val width: Int,
    val height: Int,
    val scale: Boolean,
    val hdr: Boolean,
    val transfer: String,
    val kbps: Int,
    val maxKbps: Int,
    val bufKbps: Int,
    val audios: List<AudioPlan>,
    val segment: Double,
    val frames: Int,
    val hevc: Boolean = false,
) {
    /** Bitrate total aproximado (vídeo + todas las pistas de audio) en Mbps. */
    val mbps get() = (kbps + audios.sumOf { it.kbps }) / 1000.0
    /**
     * Null when audios is empty, otherwise the first track.
     */
    val audio get() = audios.firstOrNull()
}
