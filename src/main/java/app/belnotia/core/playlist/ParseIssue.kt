package app.belnotia.core.playlist

/** A non-fatal structural anomaly found while parsing. */
data class ParseIssue(
    val kind: IssueKind,
    val lineNumber: Int,
    val detail: String = "",
)
