package app.belnotia.core.catalog

/**
 * A named folder of items.
 */
data class Group<T>(
    val name: String,
    val items: List<T>,
)
