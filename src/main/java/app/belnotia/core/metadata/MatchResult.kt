/*
 * Outcome of a match: the chosen candidate or null, its score and the reason.
 */
package app.belnotia.core.metadata

data class MatchResult(
    val candidate: MetadataCandidate?,
    val confidence: Double,
    val reason: String,
)
