package app.belnotia.core.home

/** A playable item on the home screen. */
data class HomeVideo(
    val key: String,
    val title: String,
    val group: String,
    val url: String,
    val seconds: Int?,
    /** Side-loaded subtitle tracks. */
    val subtitles: List<SideTrack>,
    val art: String?,
    /** Folder path segments of the item. */
    val folders: List<String>,
    /** Side-loaded audio tracks. */
    val audios: List<SideTrack> = emptyList(),
    /** Optional artwork hints. */
    val poster: String? = null,
    val fanart: String? = null,
    /** An alternate name for the item. */
    val otherTitle: String? = null,
)
