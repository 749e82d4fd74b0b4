package app.belnotia.core.normalize

/**
 * Everything known about one provider title.
 */
data class TitleAnalysis(
    /** Display title. */
    val cleanTitle: String,
    /** Key used to match this title with others. */
    val matchKey: String,
    val kind: ContentKind,
    /** How sure the classifier is about [kind]. */
    val kindConfidence: Double,
    val season: Int?,
    val episode: Int?,
    val episodeEnd: Int?,
    /** The title's own year, if any. */
    val year: Int?,
    val yearCandidate: Int?,
    val languages: Set<String>,
    val countries: Set<String>,
    val quality: VideoQuality?,
    val technicalTags: Set<String>,
    val audioLabels: Set<String>,
    val evidence: List<Evidence>,
)
