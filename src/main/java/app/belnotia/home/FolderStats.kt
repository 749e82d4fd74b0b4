/*
 * What the last walk found in one configured folder, for the window's folder list.
 */
package app.belnotia.home

data class FolderStats(
    /** The folder exactly as stored in the state. */
    val path: String,
    /** Its root id (BelnotiaHome.rootId). */
    val id: String,
    val available: Boolean,
    val films: Int,
    val series: Int,
    val episodes: Int,
    /** How long walking it took. */
    val millis: Long,
)
