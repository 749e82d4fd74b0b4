/*
 * Turns a stream or list URL into a form that is safe to print in logs and toString output. The
 * scheme, host, port and the shape of the path stay readable; user info is dropped, Xtream path
 * credentials (`/{kind}/{user}/{pass}/{id}.ext` and the short `/{user}/{pass}/{id}.ext`) and the
 * values of credential-like query parameters are masked, and the fragment is dropped. The URL is
 * sliced as a plain string, so malformed input never throws.
 */
package app.belnotia.core.security

/** Log-safe forms of URLs. */
object Redaction {

    private const val MASK = "***"

    /** [url] without user info, passwords, tokens or Xtream path credentials. Never throws. */
    fun redactUrl(url: String): String {
        val noFragment = url.substringBefore('#')
        val schemeEnd = noFragment.indexOf("://")
        val scheme = if (schemeEnd >= 0) noFragment.substring(0, schemeEnd + 3) else ""
        val rest = if (schemeEnd >= 0) noFragment.substring(schemeEnd + 3) else noFragment
        val queryStart = rest.indexOf('?')
        val beforeQuery = if (queryStart >= 0) rest.substring(0, queryStart) else rest
        val query = if (queryStart >= 0) rest.substring(queryStart + 1) else null

        // Without a scheme there is no authority: the whole part before the query is a path.
        val slash = if (schemeEnd >= 0) beforeQuery.indexOf('/') else 0
        val authority = if (slash >= 0) beforeQuery.substring(0, slash) else beforeQuery
        val path = if (slash >= 0) beforeQuery.substring(slash) else ""
        // "user:pass@host" keeps only the host; the last '@' ends the user info.
        val host = authority.substringAfterLast('@')

        val out = StringBuilder(url.length)
        out.append(scheme).append(host).append(redactPath(path))
        if (query != null) out.append('?').append(redactQuery(query))
        return out.toString()
    }

    // Masks the user and password segments of an Xtream stream path.
    private fun redactPath(path: String): String {
        if (path.isEmpty()) return path
        val segments = path.split('/').toMutableList()
        // segments[0] is the empty text before the leading '/'.
        val n = segments.size
        // The first kind segment followed by user, password and at least one more segment;
        // timeshift paths carry extra segments after the password.
        val kindAt = (1 until n - 3).firstOrNull { segments[it].lowercase() in XTREAM_KINDS } ?: -1
        if (kindAt >= 1) {
            segments[kindAt + 1] = MASK
            segments[kindAt + 2] = MASK
        } else if (n == 4 && segments[1].isNotEmpty() && segments[2].isNotEmpty() && isStreamId(segments[3])) {
            // Short live form: /{user}/{pass}/{id}.ts
            segments[1] = MASK
            segments[2] = MASK
        }
        return segments.joinToString("/")
    }

    private fun isStreamId(segment: String): Boolean {
        val id = segment.substringBefore('.')
        return id.isNotEmpty() && id.all { it in '0'..'9' }
    }

    // Keeps every parameter name and masks the values of credential-like ones.
    private fun redactQuery(query: String): String =
        query.split('&').joinToString("&") { pair ->
            val eq = pair.indexOf('=')
            if (eq <= 0) pair
            else {
                val name = pair.substring(0, eq)
                if (isSecret(name)) "$name=$MASK" else pair
            }
        }

    private fun isSecret(name: String): Boolean {
        val n = name.lowercase()
        return n in SECRET_NAMES || SECRET_PARTS.any { it in n }
    }

    private val XTREAM_KINDS = setOf("live", "movie", "series", "timeshift")
    private val SECRET_NAMES = setOf("u", "p", "user", "pass", "pwd", "username", "login", "key", "sig", "auth")
    private val SECRET_PARTS = listOf("password", "token", "secret", "signature", "apikey", "api_key", "session")
}
