package app.belnotia.home

/**
 * Sync state and folder cache for one server.
 */
data class State(
    val serverId: String,

    val folders: List<String>,
    val tvs: List<Tv>,

    /**
     * The linked account, or null when none is known; an unknown reads as unlinked.
     */
    val account: Linked? = null,
)
