/*
 * Immutable record of one episode's position, addresses and variant count.
 */
package app.belnotia.core.catalog

/**
 * One episode of a series.
 */
data class Episode(
    val id: String,
    val season: Int,
    val episode: Int,
    val url: String,
    val stillUrl: String?,
    val variantCount: Int,
) {
    /**
     * Prints only the position, e.g. Episode(S2E5).
     */
    override fun toString(): String = "Episode(S${season}E$episode)"
}
