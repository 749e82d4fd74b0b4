package app.belnotia.home.rtc

/** Result of the mid-film check: the path, whether it is HLS, and the optional peak. */
data class Answer(val path: String, val hls: Boolean, val peak: Double?)
