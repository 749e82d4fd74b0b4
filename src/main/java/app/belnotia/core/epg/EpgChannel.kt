package app.belnotia.core.epg

/**
 * One `<channel>` declaration: its `id`, the display names used as descriptive aliases, and an
 * optional icon.
 */
data class EpgChannel(
    val id: String,
    val displayNames: List<LocalizedText>,
    val iconUrl: String?,
)
