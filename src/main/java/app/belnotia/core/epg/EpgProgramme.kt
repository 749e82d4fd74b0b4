package app.belnotia.core.epg

/**
 * A single programme listing for a channel.
 */
data class EpgProgramme(
    val channelId: String,
    val startMs: Long,
    val stopMs: Long?,
    val titles: List<LocalizedText>,
    val subTitles: List<LocalizedText>,
    val descriptions: List<LocalizedText>,
    val categories: List<LocalizedText>,
    val episodeNumbers: Map<String, String>,
    val iconUrl: String?,
    val isNew: Boolean,
    val isLive: Boolean,
    val catchupId: String?,
)
