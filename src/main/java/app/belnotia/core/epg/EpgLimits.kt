package app.belnotia.core.epg

/**
 * Bounds applied while parsing a possibly hostile XMLTV document.
 */
data class EpgLimits(
    /** Characters of a single open/close tag. */
    val maxTagLength: Int = 16_384,
    /** Characters kept for one programme text element (title/category/desc/tag value). */
    val maxTextLength: Int = 32_768,
    /** Nesting depth of open elements. */
    val maxDepth: Int = 32,
    /** Maximum programmes collected. */
    val maxProgrammes: Int = 5_000_000,
    /** Maximum values kept per programme for a repeatable field. */
    val maxValuesPerField: Int = 16,
    /** Maximum issues stored per document. */
    val maxStoredIssues: Int = 500,
)
