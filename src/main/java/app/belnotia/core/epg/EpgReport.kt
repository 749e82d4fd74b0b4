/*
 * Holds a guide's channel, programme and issue totals alongside the listed issues.
 */
package app.belnotia.core.epg

/**
 * Summary of a guide: channel and programme counts, the listed [issues] and
 * the [totalIssueCount].
 */
data class EpgReport(
    val channelCount: Int,
    val programmeCount: Int,
    val issues: List<EpgIssue>,
    val totalIssueCount: Int,
) {
    /**
     * Tallies entries in issues only, independent of totalIssueCount.
     */
    fun count(kind: EpgIssueKind): Int = issues.count { it.kind == kind }
}
