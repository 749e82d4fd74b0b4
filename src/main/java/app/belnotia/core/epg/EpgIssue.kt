package app.belnotia.core.epg

/** One parse problem: its [kind] and an optional free-form [detail]. */
data class EpgIssue(
    val kind: EpgIssueKind,
    val detail: String = "",
)
