/*
 * Decides transcoding from the video codec and the peak bit rate.
 */
package app.belnotia.home

/** Whether a source must be transcoded: its video codec is not playable, or its peak rate is
 * above the cap. A source without video is never transcoded. */
object PlayRule {
    val PLAYABLE = setOf("h264", "hevc", "vp9", "av1")

    /**
     * A cap of 20 Mbps means a peak above 20,000,000 bps.
     */
    fun transcode(info: MediaInfo, peakBps: Long, capMbps: Double): Boolean =
        info.video?.let { it.codec !in PLAYABLE || peakBps > capMbps * 1_000_000 } == true
}
