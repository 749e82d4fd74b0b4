/*
 * Holds one video track's properties and derives an HDR flag.
 */
package app.belnotia.home

/**
 * Pista de video.
 *
 * HDR: transferencia PQ (`smpte2084`) o HLG (`arib-std-b67`).
 */
data class VideoStream(
    val index: Int,
    val codec: String,
    val width: Int,
    val height: Int,
    val pixFmt: String,
    val transfer: String,
    val fps: Pair<Int, Int>?,
) {
    /**
     * Exact, case-sensitive comparison; any other transfer value, empty included, means SDR.
     */
    val hdr: Boolean get() = transfer == "smpte2084" || transfer == "arib-std-b67"
}
