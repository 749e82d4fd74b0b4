package app.belnotia.core.settings

/** A list about to expire at [atMs], resolved to a human name. */
class SuggestExpiry(val listId: String, val name: String, val atMs: Long, val label: String)
