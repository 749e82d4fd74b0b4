/*
 * Decides from WorkFacts alone whether a listed work and a catalog record are one work, trying
 * identifiers, then people, then length, in that order. check moves to the next stage only when
 * the earlier one lacks the data it needs. length is used as the last stage, and it can only
 * answer DIFFERENT or UNKNOWN, never SAME.
 */
package app.belnotia.core.metadata

import app.belnotia.core.metadata.SameWorkVerdict.DIFFERENT
import app.belnotia.core.metadata.SameWorkVerdict.SAME
import app.belnotia.core.metadata.SameWorkVerdict.UNKNOWN
import app.belnotia.core.text.TextFold

/** Pure rules for "is this the same work". No IO, no catalog. */
object SameWork {

    /**
     * The fewest distinct, non-blank folded names each side must have before people decide; the
     * record must have more than the list.
     */
    private const val LIST_PEOPLE_MIN = 2
    private const val RECORD_PEOPLE_MIN = 3

    private const val MINUTES_APART = 40
    private const val MINUTES_RATIO = 1.4
    /**
     * Lengths under this many minutes are too short to compare.
     */
    private const val MINUTES_MIN = 20

    /**
     * One identifier settles it when both sides have one. Without it the people
     * decide, when there are enough on both sides: someone on the listed cast in
     * the record means the same work, and failing that a shared surname does;
     * otherwise it is a different work. Length is the last resort.
     */
    fun check(list: WorkFacts, record: WorkFacts): SameWorkVerdict {
        // Identifiers are compared as strings; when only one side has one, it is ignored and the
        // people decide.
        if (list.tmdbId != null && record.tmdbId != null) {
            return if (list.tmdbId == record.tmdbId) SAME else DIFFERENT
        }
        val listed = names(list.people)
        val credited = names(record.people)
        if (listed.size >= LIST_PEOPLE_MIN && credited.size >= RECORD_PEOPLE_MIN) {
            val named = listed.any(credited::contains)
            val family = surnames(listed).any { it in surnames(credited) }
            return if (named || family) SAME else DIFFERENT
        }
        return length(list.minutes, record.minutes)
    }

    /** UNKNOWN whenever either number is missing or too short; DIFFERENT only when the lengths are far apart. */
    fun length(file: Int?, record: Int?): SameWorkVerdict {
        if (file == null || record == null) return UNKNOWN
        if (file < MINUTES_MIN || record < MINUTES_MIN) return UNKNOWN
        // E.g. 50 and 100 minutes differ by 50 with a ratio of 2.0, so DIFFERENT; 90 and 125
        // differ by only 35, so UNKNOWN even though the ratio is about 1.39.
        val longer = maxOf(file, record)
        val shorter = minOf(file, record)
        return if (longer - shorter > MINUTES_APART && longer.toDouble() / shorter >= MINUTES_RATIO) DIFFERENT else UNKNOWN
    }

    /**
     * Names are folded with TextFold.matchKey and put into a set, so repeated or blank entries
     * don't count toward the minimums.
     */
    private fun names(people: List<String>): Set<String> =
        people.map(TextFold::matchKey).filterTo(mutableSetOf()) { it.isNotBlank() }

    /**
     * A one-word name counts as its own surname, because substringAfterLast returns the whole
     * string when there is no space; surnames of three letters or fewer are dropped.
     */
    private fun surnames(names: Set<String>): Set<String> =
        names.mapNotNullTo(mutableSetOf()) { it.substringAfterLast(' ').takeIf { s -> s.length > 3 } }
}
