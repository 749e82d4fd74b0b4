package app.belnotia.core.home

/** One ContentDirectory page: the didl-body, what it held, and what the server claims. */
data class BrowsePage(val didl: String, val returned: Int, val total: Int)
