/*
 * Bundles one parse result: optional header, entry and line counts, stored issues and the total
 * issue count.
 */
package app.belnotia.core.playlist

/**
 * Reporte de parseo: cabecera, contadores, issues guardados y conteo total de issues.
 */
data class ParseReport(
    val header: PlaylistHeader?,
    val entryCount: Int,
    val lineCount: Int,
    val issues: List<ParseIssue>,
    val totalIssueCount: Int,
) {
    /**
     * Counts only the stored issues list, not totalIssueCount.
     */
    fun count(kind: IssueKind): Int = issues.count { it.kind == kind }
}
