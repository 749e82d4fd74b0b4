/*
 * Holds one catalog movie entry; its toString shows only title and year, leaving out URLs and
 * other fields.
 */
package app.belnotia.core.catalog

import app.belnotia.core.normalize.VideoQuality

data class Movie(
    val id: String,
    val title: String,
    val year: Int?,
    val group: String,
    val posterUrl: String?,
    val quality: VideoQuality?,
    val url: String,
    val language: String? = null,
    val matchKey: String? = null,
) {
    override fun toString(): String = "Movie($title, $year)"
}
