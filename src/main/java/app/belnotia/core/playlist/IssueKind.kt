package app.belnotia.core.playlist

/** What kind of malformation the parser saw. */
enum class IssueKind {
    /** Input does not start with an `#EXTM3U` header. */
    MISSING_HEADER,

    /** An `#EXTINF` directive was not followed by its media URL line. */
    INFO_WITHOUT_URL,

    /** A media line appeared without an `#EXTINF` directive describing it. */
    URL_WITHOUT_INFO,

    /** The `#EXTINF` line is malformed. */
    MALFORMED_INFO,

    /** A source line exceeded the length limit. */
    LINE_TOO_LONG,

    /** A media reference used a URI scheme that is not allowed. */
    DISALLOWED_SCHEME,

    /** A media reference had no scheme and could not be resolved against the playlist URL. */
    UNRESOLVED_RELATIVE_URL,

    /** An entry's attributes were truncated. */
    ATTRIBUTES_TRUNCATED,

    /** The entry limit was reached. */
    ENTRY_LIMIT_REACHED,
}
