package app.belnotia.core.metadata

/** What is known about a work for telling whether two records are the same: identifier, people and length. */
data class WorkFacts(
    val tmdbId: String? = null,
    val people: List<String> = emptyList(),
    val minutes: Int? = null,
)
