/*
 * Picks the metadata candidate that best fits a query, or none when the match is weak or unclear.
 * score combines title word overlap, year agreement and a small popularity bonus. best ranks the
 * candidates by that score, then applies the threshold, duplicate and margin checks in a fixed
 * order. similarity passes both strings through TextFold.matchKey, splits them into words and
 * drops a leading article.
 */
package app.belnotia.core.metadata

import app.belnotia.core.text.TextFold
import kotlin.math.abs
import kotlin.math.log10

object MetadataMatcher {
    private val ARTICLES = setOf(
        "the", "a", "an",
        "el", "la", "los", "las",
        "le", "les",
        "il", "lo",
        "der", "die", "das",
    )

    fun score(query: MetadataQuery, c: MetadataCandidate): Double {
        val titleSim = maxOf(
            similarity(query.title, c.title),
            c.originalTitle?.let { similarity(query.title, it) } ?: 0.0,
        )
        val yearScore = when {
            query.year == null || c.year == null -> 0.05
            abs(query.year - c.year) == 0 -> 0.2
            abs(query.year - c.year) == 1 -> 0.1
            else -> -0.3
        }
        // Popularity adds at most 0.04: a value of 99 gives log10(100)/100 = 0.02, and negative
        // values count as zero.
        val popularity = minOf(0.04, log10(c.popularity.coerceAtLeast(0.0) + 1) / 100.0)
        // An exact title and year with popularity 99 scores 0.8 + 0.2 + 0.02 = 1.02. The same
        // title two years off scores about 0.52, which is below AUTO_ACCEPT.
        return titleSim * 0.8 + yearScore + popularity
    }

    fun best(query: MetadataQuery, candidates: List<MetadataCandidate>): MatchResult {
        if (candidates.isEmpty()) return MatchResult(null, 0.0, "no results")

        // sortedByDescending is stable, so tied candidates keep their input order.
        val ranked = candidates.map { it to score(query, it) }.sortedByDescending { it.second }
        val (top, topScore) = ranked.first()
        val runnerUp = ranked.getOrNull(1)?.second

        val exactTitle =
            similarity(query.title, top.title) == 1.0 ||
                top.originalTitle?.let { similarity(query.title, it) == 1.0 } == true
        val exactYear = query.year != null && query.year == top.year
        // Two distinct works can share the same name and year; then neither
        // is chosen automatically.
        val ambiguousDuplicate = ranked.drop(1).any { (c, _) ->
            c.year == top.year &&
                (similarity(query.title, c.title) == 1.0 ||
                    c.originalTitle?.let { similarity(query.title, it) == 1.0 } == true)
        }

        // The order matters. An exact title and year wins even when the runner-up is within
        // MIN_MARGIN, unless another candidate also matches both title and year.
        return when {
            topScore < MetadataMatcher.AUTO_ACCEPT ->
                MatchResult(null, topScore, "below threshold")

            exactTitle && exactYear && ambiguousDuplicate ->
                MatchResult(null, topScore, "two works with this name and year")

            exactTitle && exactYear -> MatchResult(top, topScore, "exact title and year")

            runnerUp != null && topScore - runnerUp < MetadataMatcher.MIN_MARGIN ->
                MatchResult(null, topScore, "ambiguous")

            else -> MatchResult(top, topScore, "best match")
        }
    }

    fun similarity(a: String, b: String): Double {
        val ka = tokens(a)
        val kb = tokens(b)
        if (ka.isEmpty() || kb.isEmpty()) return 0.0
        // Otherwise this is the overlap of distinct words: ["matrix"] and ["matrix", "reloaded"]
        // share one of two words, giving 0.5.
        if (ka == kb) return 1.0
        val intersection = ka.toSet().intersect(kb.toSet()).size.toDouble()
        val union = ka.toSet().union(kb.toSet()).size.toDouble()
        return intersection / union
    }

    const val AUTO_ACCEPT = 0.75
    const val MIN_MARGIN = 0.08

    private fun tokens(s: String): List<String> {
        val t = TextFold.matchKey(s).split(' ').filter { it.isNotEmpty() }
        // A lone article is kept, so a title made of only that word still has one token.
        return if (t.size > 1 && t.first() in ARTICLES) t.drop(1) else t
    }
}
