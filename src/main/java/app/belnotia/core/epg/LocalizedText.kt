package app.belnotia.core.epg

/**
 * A text with an optional language tag.
 */
data class LocalizedText(
    val text: String,
    val lang: String?,
)
