package app.belnotia.home

/** Duration, bitrate and streams of a media file. */
data class MediaInfo(
    val duration: Double,
    val bitrate: Long,
    val video: VideoStream?,
    val audio: List<AudioStream>,
) {
    /** The audio stream the pipeline uses: the one asked for, else the first. */
    fun audioAt(index: Int?): AudioStream? =
        audio.firstOrNull { it.index == index } ?: audio.firstOrNull()
}
