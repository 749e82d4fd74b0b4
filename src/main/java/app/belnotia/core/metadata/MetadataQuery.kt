package app.belnotia.core.metadata

/**
 * Query to resolve a work's metadata. Includes the [type], since the same name can
 * match different works depending on whether it is a movie or a series.
 */
data class MetadataQuery(val type: MediaType, val title: String, val year: Int?)
