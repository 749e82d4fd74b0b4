package app.belnotia.core.identity

/** The key tier that bound a current item to a previous stable id, strongest first. */
enum class MatchTier {
    /** Rank 1: provider id. */
    PROVIDER_KEY,
    /** Rank 1.5: exact normalized URL. */
    EXACT_URL,
    /** Rank 2: EPG channel id plus exact title, season, episode, year and quality. */
    EPG_AND_TITLE,
    /** Rank 3: same provider group plus exact title. */
    TITLE_IN_GROUP,
    /** Rank 4: exact title with every other fact, globally unique. */
    UNIQUE_TITLE,
}
