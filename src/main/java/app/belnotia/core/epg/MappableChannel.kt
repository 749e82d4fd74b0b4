package app.belnotia.core.epg

/**
 * A logical reduction of a channel as the mapping API sees it.
 */
data class MappableChannel(
    val stableId: String,
    val tvgId: String?,
    val tvgName: String?,
    val cleanTitle: String,
)
