/*
 * One lookup result, holding the titles, year and popularity that scoring compares.
 */
package app.belnotia.core.metadata

data class MetadataCandidate(
    val id: Long,
    val title: String,
    val originalTitle: String?,
    val year: Int?,
    val popularity: Double,
)
