/*
 * Immutable video entry where id, title, class and url are always present, while every other field
 * is nullable and may be absent.
 */
package app.belnotia.core.home

data class DidlVideo(
    val id: String,
    val refId: String?,
    val title: String,
    val upnpClass: String,
    val url: String,
    val seconds: Int?,
    val size: Long?,
    val resolution: String?,
    val subtitle: String?,
    val art: String?,
    val date: String?,
    val seriesTitle: String?,
    val season: Int?,
    val episode: Int?,
)
