package app.belnotia.core.identity

/** One row of the previous identity snapshot: the stable id handed out and the facts it was handed out for. */
data class PreviousEntry(val stableId: String, val facts: IdentityFacts)
