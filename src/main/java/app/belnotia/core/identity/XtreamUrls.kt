/*
 * Builds Xtream account URLs and provider-item keys by plain string slicing, with no URL parsing.
 * `providerKey` reads the kind and numeric id from a stream URL's path. `guideCandidates` and
 * `accountUrl` both go through the private `account`, which takes the scheme-and-host origin and
 * the credentials from the source URL's query, and then rebuild an endpoint URL on that origin.
 */
package app.belnotia.core.identity

/**
 * Builders for Xtream-style account URLs.
 *
 * URLs are treated as opaque strings. We do not normalise to `java.net.URL`: there is no `host`
 * or `path` here beyond what the Xtream URL shapes guarantee (`host:port/kind/user/pass/id.ext`).
 */
object XtreamUrls {

    /**
     * Stable provider-item key, `"kind:id"`, read from a `…/{kind}/{user}/{pass}/{id}.{ext}` URL.
     * Null when the kind is unknown or the id is not all digits.
     */
    fun providerKey(url: String): String? {
        val path = url.substringAfter("://", missingDelimiterValue = "")
            .substringAfter('/', missingDelimiterValue = "")
            .substringBefore('?')
            .substringBefore('#')
        val segments = path.split('/')
        if (segments.size < 4) return null

        // Counts the kind back from the end, so extra leading path segments don't shift it. With
        // [movie, u, p, 123.mkv] the kind is "movie".
        val kind = segments[segments.size - 4].lowercase()
        if (kind !in KINDS) return null

        // Keeps the text before the first dot, so "123.mkv" and a bare "123" both give "123". An
        // empty id or any non-digit such as "12a" gives null.
        val id = segments.last().substringBefore('.')
        return if (id.isNotEmpty() && id.all { it in '0'..'9' }) "$kind:$id" else null
    }

    /** Ordered `xmltv.php` candidates; empty when the account cannot be read from [sourceUrl]. */
    fun guideCandidates(sourceUrl: String): List<String> {
        val a = account(sourceUrl) ?: return emptyList()

        // A single candidate for now, built on the source origin. The user and password are
        // inserted exactly as read from the source query.
        return listOf("${a.origin}/xmltv.php?username=${a.user}&password=${a.pass}")
    }

    /** The `player_api.php` URL for the account in [sourceUrl], or null when it cannot be read. */
    fun accountUrl(sourceUrl: String): String? {
        val a = account(sourceUrl) ?: return null

        return "${a.origin}/player_api.php?username=${a.user}&password=${a.pass}"
    }

    /** Null when the URL has no scheme or lacks a non-empty user name and password in its query. */
    private fun account(sourceUrl: String): Account? {
        val schemeEnd = sourceUrl.indexOf("://")
        if (schemeEnd < 0) return null

        val pathStart = sourceUrl.indexOfAny(charArrayOf('/', '?'), startIndex = schemeEnd + 3).let { if (it >= 0) it else sourceUrl.length }
        val origin = sourceUrl.substring(0, pathStart)

        val query = sourceUrl.substringAfter('?', missingDelimiterValue = "").substringBefore('#')
        val params = query.split('&')
            .mapNotNull { pair ->
                val i = pair.indexOf('=')
                // Drops pairs that have no '=' or an empty name. Names are lowercased and values
                // are kept as written. For a repeated name, toMap keeps the last value.
                if (i <= 0) null else pair.substring(0, i).lowercase() to pair.substring(i + 1)
            }
            .toMap()

        // Alias precedence is username, then user, then u, and likewise password, then pass, then
        // p. A query with only "u=a&p=b" still yields an account.
        val user = params["username"] ?: params["user"] ?: params["u"] ?: return null
        val pass = params["password"] ?: params["pass"] ?: params["p"] ?: return null
        return if (user.isEmpty() || pass.isEmpty()) null else Account(origin, user, pass)
    }

    private data class Account(val origin: String, val user: String, val pass: String)

    private val KINDS = setOf("live", "movie", "series")
}
