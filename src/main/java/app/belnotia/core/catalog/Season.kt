package app.belnotia.core.catalog

/**
 * One season of a series: its [number] and its [episodes].
 */
data class Season(
    val number: Int,
    val episodes: List<Episode>,
)
