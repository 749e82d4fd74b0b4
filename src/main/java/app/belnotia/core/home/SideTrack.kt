package app.belnotia.core.home

/** One of a title's subtitle tracks: where to fetch it and how it is labelled. */
data class SideTrack(
    val url: String,
    val language: String? = null,
    val forced: Boolean = false,
    val sdh: Boolean = false,
    val name: String? = null,
)
