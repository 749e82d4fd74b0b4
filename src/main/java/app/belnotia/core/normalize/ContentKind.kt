package app.belnotia.core.normalize

/** What a title turned out to be. */
enum class ContentKind { LIVE, MOVIE, SERIES_EPISODE, SEPARATOR, UNKNOWN }
