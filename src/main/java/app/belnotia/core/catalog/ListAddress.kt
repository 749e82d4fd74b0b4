/*
 * Reduces http(s) addresses to comparison keys, so that one list written in different forms is
 * recognised. The key function splits scheme, authority and path by hand. It normalises only the
 * scheme, host and default port, and leaves userinfo, path and query as written. The comparison
 * helpers compare keys, and an address without a key matches nothing.
 */
package app.belnotia.core.catalog

/**
 * Compares list addresses by what actually tells one list from another.
 */
object ListAddress {
    /**
     * The address reduced to what makes it different: lowercase scheme and host,
     * no trailing dot on the host, no default port and no `#` fragment.
     *
     * Null when it is not an `http(s)` address or has no host. A null key never
     * counts as the same as anything.
     */
    fun key(address: String): String? {
        val t = address.trim()
        // Requiring a positive index rejects an address that starts with "://" and has no scheme.
        val scheme = t.indexOf("://").takeIf { it > 0 } ?: return null
        val s = t.substring(0, scheme).lowercase()
        if (s != "http" && s != "https") return null

        val body = t.substring(scheme + 3).substringBefore('#')
        val cut = body.indexOfFirst { it == '/' || it == '?' }.let { if (it < 0) body.length else it }
        val authority = body.substring(0, cut)
        val path = body.substring(cut)

        // Uses the last @, so any @ inside the userinfo stays with it, in its original case.
        val at = authority.lastIndexOf('@')
        val userinfo = if (at >= 0) authority.substring(0, at + 1) else ""
        val hostport = authority.substring(at + 1)

        // Bracketed IPv6 hosts contain colons of their own.
        val colon = if (hostport.startsWith("[")) {
            // Points at the colon right after "]"; a bracketed host with no port gets -1.
            hostport.indexOf("]:").takeIf { it >= 0 }?.plus(1) ?: -1
        } else {
            hostport.lastIndexOf(':')
        }
        val host = if (colon >= 0) hostport.substring(0, colon) else hostport
        val h = host.lowercase().trimEnd('.')
        if (h.isEmpty()) return null

        val portPart = if (colon >= 0) hostport.substring(colon + 1) else ""
        val port = portPart.takeIf {
            it.isNotEmpty() && !(s == "http" && it == "80") && !(s == "https" && it == "443")
        }?.let { ":$it" } ?: ""

        return "$s://$userinfo$h$port$path"
    }

    fun same(a: String, b: String): Boolean {
        // Returning false on a's null key keeps two unparsable addresses from matching through
        // null == null.
        val ka = key(a) ?: return false
        return ka == key(b)
    }

    /** The first of [existing] whose address has the same key as [address], if any. */
    fun <T> twin(address: String, existing: List<T>, addressOf: (T) -> String): T? {
        val k = key(address) ?: return null
        return existing.firstOrNull { key(addressOf(it)) == k }
    }
}
