package app.belnotia.core.normalize

/** A signal that was counted, with the kind it points to and its weight. */
data class Evidence(
    val signal: String,
    val kind: ContentKind?,
    val weight: Double,
)
