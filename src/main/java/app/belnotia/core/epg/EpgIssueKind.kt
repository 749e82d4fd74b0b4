/*
 * Enumerates the kinds of parse problem an EpgIssue records, each optionally paired with a
 * free-form detail; four kinds mark where an EpgLimits bound was reached.
 */
package app.belnotia.core.epg

/**
 * A reason the schedule is not (fully) complete.
 */
enum class EpgIssueKind {
    CHANNEL_WITHOUT_ID,
    PROGRAMME_WITHOUT_CHANNEL,
    INVALID_TIME,
    STOP_BEFORE_START,
    PROGRAMME_WITHOUT_TITLE,
    /** An open/close tag exceeded [EpgLimits.maxTagLength] characters. */
    TAG_TOO_LONG,
    /** A programme text element exceeded [EpgLimits.maxTextLength]. */
    TEXT_TRUNCATED,
    /** Element nesting exceeded [EpgLimits.maxDepth]. */
    DEPTH_LIMIT,
    /** [EpgLimits.maxProgrammes] cap reached. */
    PROGRAMME_LIMIT,
    MALFORMED_MARKUP,
}
